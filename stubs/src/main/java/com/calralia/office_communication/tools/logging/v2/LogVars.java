// Stands in for the lazily defined log variables of the maker's communication library.
package com.calralia.office_communication.tools.logging.v2;

import java.util.Map;

public abstract class LogVars {

    public abstract void defineVars(Map<String, Object> lVars) throws Exception;
}
