// Stand-in for the OOXML docx import filter: see com.calralia.office.filter.ooxml.OperationsFilter. A new text document
// keeps its page size (PageSizeWidth/PageSizeHeight, 1/100 mm) as document attributes.
package com.calralia.office.filter.ooxml.docx;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.ooxml.OperationsFilter;

public class Importer extends OperationsFilter.OperationsImporter {

    @Override
    protected void addSettings(Map<String, byte[]> template, DocumentProperties properties, JSONArray operations) {
        if (properties.containsKey("PageSizeWidth") && properties.containsKey("PageSizeHeight")) {
            JSONObject page = new JSONObject().put("width", properties.get("PageSizeWidth")).put("height", properties.get("PageSizeHeight"));
            operations.put(new JSONObject().put("name", "setDocumentAttributes").put("attrs", new JSONObject().put("page", page)));
        }
    }
}
