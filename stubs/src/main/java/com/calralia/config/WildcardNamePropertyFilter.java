// Stand-in for the middleware host's WildcardNamePropertyFilter: selects settings whose name matches a pattern with '*'.
package com.calralia.config;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class WildcardNamePropertyFilter implements PropertyFilter {

    private final Pattern pattern;

    public WildcardNamePropertyFilter(String wildcard) {
        pattern = Pattern.compile(Arrays.stream(wildcard.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    @Override
    public boolean accept(String name, String value) {
        return pattern.matcher(name).matches();
    }
}
