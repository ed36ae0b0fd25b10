// Stand-in for the OOXML docx export filter: see com.calralia.office.filter.ooxml.OperationsFilter.
package com.calralia.office.filter.ooxml.docx;

import com.calralia.office.filter.ooxml.OperationsFilter;

public class Exporter extends OperationsFilter.OperationsExporter {
}
