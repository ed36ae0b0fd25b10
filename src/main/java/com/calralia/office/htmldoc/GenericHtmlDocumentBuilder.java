package com.calralia.office.htmldoc;

import com.calralia.file.storage.File;
import com.calralia.session.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the HTML of a text document's first view from its operations ("fast load"), so the client can show the
 * document before it has applied the operations: the page with its size and its paragraphs with their text.
 */
public class GenericHtmlDocumentBuilder {

    private GenericHtmlDocumentBuilder() {
    }

    /**
     * Fast load serves text documents; the other modules show their document from the operations.
     */
    public static boolean isFastLoadActive(String module, Session session) {
        return "text".equalsIgnoreCase(module);
    }

    public static String buildHtmlDocument(String module, JSONObject operations, File metaData, Session session) {
        final List<StringBuilder> paragraphs = new ArrayList<>();
        String pageStyle = "";
        final JSONArray ops = (null == operations) ? null : operations.optJSONArray("operations");
        for (int i = 0; (null != ops) && (i < ops.length()); i++) {
            final JSONObject op = ops.optJSONObject(i);
            final JSONArray start = (null == op) ? null : op.optJSONArray("start");
            final String name = (null == op) ? "" : op.optString("name");
            if ("setDocumentAttributes".equals(name) && (null != op.optJSONObject("attrs")) && (null != op.optJSONObject("attrs").optJSONObject("page"))) {
                final JSONObject page = op.optJSONObject("attrs").optJSONObject("page");
                pageStyle = " style=\"width:" + page.optInt("width") / 100.0 + "mm;min-height:" + page.optInt("height") / 100.0 + "mm\"";
            } else if ("insertParagraph".equals(name) && (null != start) && (start.length() == 1)) {
                paragraphs.add(Math.min(Math.max((int) start.getDouble(0), 0), paragraphs.size()), new StringBuilder());
            } else if ("insertText".equals(name) && (null != start) && (start.length() == 2)) {
                // a paragraph that no operation made (the first one of a new document) is there all the same
                final int index = Math.max((int) start.getDouble(0), 0);
                while (index >= paragraphs.size()) {
                    paragraphs.add(new StringBuilder());
                }
                final StringBuilder paragraph = paragraphs.get(index);
                paragraph.insert(Math.min(Math.max((int) start.getDouble(1), 0), paragraph.length()), op.optString("text"));
            }
        }
        final StringBuilder html = new StringBuilder("<div class=\"page\"").append(pageStyle).append('>');
        if (paragraphs.isEmpty()) {
            paragraphs.add(new StringBuilder());
        }
        for (StringBuilder paragraph : paragraphs) {
            html.append("<div class=\"p\">").append(StringEscapeUtils.escapeHtml4(paragraph.toString())).append("</div>");
        }
        return html.append("</div>").toString();
    }
}
