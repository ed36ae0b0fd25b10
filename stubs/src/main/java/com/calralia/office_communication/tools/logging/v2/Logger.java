// Stands in for the logger of the maker's communication library.
package com.calralia.office_communication.tools.logging.v2;

public interface Logger {

    LogContext inCategory(String... lCategories);
}
