package com.calralia.office.fields;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.office.document.ImExportHelper;
import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.IExporter;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.tools.doc.DocumentFormat;
import com.calralia.office.tools.doc.ExtensionHelper;
import com.calralia.tools.session.ServerSession;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts optional field values into a new document: the values come from the parser given, else from the request's
 * "fields" (a JSON object); the merge operations are written into the document by the format's filters.
 */
public class DynamicFields {

    public static final String PARAM_FIELDS = "fields";

    private DynamicFields() {
    }

    /**
     * @return the document with the fields merged, or the document as given when there are no fields
     */
    public static InputStream insertOptionalFields(InputStream document, String extension, AJAXRequestData request, JSONObject jsonResult, ServerSession session, FieldsParser parser) throws Exception {
        final String fieldsParam = request.getParameter(PARAM_FIELDS);
        final FieldsParser fieldsParser = (null != parser) ? parser : ((null == fieldsParam) ? null : new JSONFieldsParser(new JSONObject(fieldsParam)));
        if ((null == document) || (null == fieldsParser)) {
            return document;
        }
        final java.util.Map<String, Object> fields = fieldsParser.getFields();
        final DocumentFormat format = ExtensionHelper.getDocumentFormatFromExtension(extension);
        final IImporter importer = ImExportHelper.getImporterService(null, format);
        final IExporter exporter = ImExportHelper.getExporterService(null, format);
        if (fields.isEmpty() || (null == importer) || (null == exporter)) {
            return document;
        }
        final byte[] buffer = IOUtils.toByteArray(document);
        IOUtils.closeQuietly(document);
        final JSONObject operations = importer.createOperations(session, new ByteArrayInputStream(buffer), new DocumentProperties());
        final JSONArray mergeOperations = new MergeFieldsHandler().getMergeOperations(operations.optJSONArray("operations"), fields);
        return exporter.createDocument(session, new ByteArrayInputStream(buffer), mergeOperations.toString(), null, new DocumentProperties());
    }
}
