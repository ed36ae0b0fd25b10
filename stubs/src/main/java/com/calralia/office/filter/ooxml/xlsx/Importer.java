// Stand-in for the OOXML xlsx import filter: see com.calralia.office.filter.ooxml.OperationsFilter. It hands out the
// operations sheet by sheet; a new spreadsheet inserts the sheets of the template's workbook, the first one named
// InitialSheetName when given.
package com.calralia.office.filter.ooxml.xlsx;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.IPartImporter;
import com.calralia.office.filter.ooxml.OperationsFilter;

public class Importer extends OperationsFilter.OperationsImporter implements IPartImporter {

    private static final Pattern SHEET = Pattern.compile("<sheet\\b[^>]*\\bname=\"([^\"]*)\"");

    @Override
    protected void addSettings(Map<String, byte[]> template, DocumentProperties properties, JSONArray operations) {
        byte[] workbook = template.get("xl/workbook.xml");
        Matcher sheets = SHEET.matcher(null == workbook ? "" : new String(workbook, StandardCharsets.UTF_8));
        int sheet = 0;
        while (sheets.find()) {
            String name = (0 == sheet && null != properties.get("InitialSheetName")) ? properties.optString("InitialSheetName", null) : sheets.group(1);
            operations.put(new JSONObject().put("name", "insertSheet").put("sheet", sheet++).put("sheetName", name));
        }
    }
}
