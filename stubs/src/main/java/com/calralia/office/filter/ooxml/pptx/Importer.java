// Stand-in for the OOXML pptx import filter: see com.calralia.office.filter.ooxml.OperationsFilter. A new presentation
// takes no settings.
package com.calralia.office.filter.ooxml.pptx;

import java.util.Map;

import org.json.JSONArray;

import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.ooxml.OperationsFilter;

public class Importer extends OperationsFilter.OperationsImporter {

    @Override
    protected void addSettings(Map<String, byte[]> template, DocumentProperties properties, JSONArray operations) {
    }
}
