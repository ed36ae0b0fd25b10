// Stand-in for the OOXML pptx export filter: see com.calralia.office.filter.ooxml.OperationsFilter.
package com.calralia.office.filter.ooxml.pptx;

import com.calralia.office.filter.ooxml.OperationsFilter;

public class Exporter extends OperationsFilter.OperationsExporter {
}
