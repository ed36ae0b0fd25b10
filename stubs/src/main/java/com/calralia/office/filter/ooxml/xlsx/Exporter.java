// Stand-in for the OOXML xlsx export filter: see com.calralia.office.filter.ooxml.OperationsFilter.
package com.calralia.office.filter.ooxml.xlsx;

import com.calralia.office.filter.ooxml.OperationsFilter;

public class Exporter extends OperationsFilter.OperationsExporter {
}
