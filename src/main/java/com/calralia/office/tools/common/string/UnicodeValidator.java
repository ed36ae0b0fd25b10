package com.calralia.office.tools.common.string;

/**
 * Prepares text for engines that take only characters of the basic multilingual plane, such as
 * Hunspell.
 */
public class UnicodeValidator {

    private UnicodeValidator() {
    }

    /**
     * Replaces each UTF-16 unit of a composed character (a surrogate pair, or a lone surrogate)
     * with the given character. The length stays the same, so positions in the result are those of
     * the given text.
     */
    public static String replaceComposedUnicodeCharacters(String text, char replacement) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if (Character.isSurrogate(chars[i])) {
                chars[i] = replacement;
            }
        }
        return new String(chars);
    }
}
