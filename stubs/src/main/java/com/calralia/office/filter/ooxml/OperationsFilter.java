// Stand-in for the OOXML document filters (a separate engine): a document is an OOXML zip that keeps its operations as
// JSON in the entry customXml/operations.json (a template without that entry has none), and the unique document
// identifier it was saved with in oxoffice/extendedData.json, where the document layer reads it; the resources (images)
// that saved operations name (".../uid<hex>.<ext>") are entries under those names. Registers the docx, xlsx and pptx
// Importer and Exporter services.
package com.calralia.office.filter.ooxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IExporter;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.imagemgr.Resource;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.session.Session;

public final class OperationsFilter {

    static final String OPERATIONS_ENTRY = "customXml/operations.json";

    static final String EXTENDED_DATA_ENTRY = "oxoffice/extendedData.json";

    static final String IDENTIFIER = "UniqueDocumentIdentifier";

    static final Pattern RESOURCE_NAME = Pattern.compile("[\\w/]*uid[0-9a-f]+\\.\\w+");

    private OperationsFilter() {
    }

    public static void register(BundleContext context) {
        context.registerService(com.calralia.office.filter.ooxml.docx.Importer.class, new com.calralia.office.filter.ooxml.docx.Importer(), null);
        context.registerService(com.calralia.office.filter.ooxml.xlsx.Importer.class, new com.calralia.office.filter.ooxml.xlsx.Importer(), null);
        context.registerService(com.calralia.office.filter.ooxml.pptx.Importer.class, new com.calralia.office.filter.ooxml.pptx.Importer(), null);
        context.registerService(com.calralia.office.filter.ooxml.docx.Exporter.class, new com.calralia.office.filter.ooxml.docx.Exporter(), null);
        context.registerService(com.calralia.office.filter.ooxml.xlsx.Exporter.class, new com.calralia.office.filter.ooxml.xlsx.Exporter(), null);
        context.registerService(com.calralia.office.filter.ooxml.pptx.Exporter.class, new com.calralia.office.filter.ooxml.pptx.Exporter(), null);
    }

    /**
     * The entries of an OOXML zip; a stream that is no such zip is refused.
     */
    static Map<String, byte[]> entries(InputStream document) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(document)) {
            for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        } catch (IOException e) {
            throw new FilterException(e, FilterException.ErrorCode.CRITICAL_ERROR);
        }
        if (!entries.containsKey("[Content_Types].xml")) {
            throw new FilterException("The document is no OOXML package", FilterException.ErrorCode.CRITICAL_ERROR);
        }
        return entries;
    }

    static JSONArray operations(Map<String, byte[]> entries) {
        byte[] json = entries.get(OPERATIONS_ENTRY);
        return (null == json) ? new JSONArray() : new JSONArray(new String(json, StandardCharsets.UTF_8));
    }

    static InputStream write(Map<String, byte[]> entries, JSONArray operations) {
        entries.put(OPERATIONS_ENTRY, operations.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new FilterException(e, FilterException.ErrorCode.CRITICAL_ERROR);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * The importer of one OOXML type: answers the kept operations; a new document keeps the settings operations that
     * the type makes from the properties.
     */
    public abstract static class OperationsImporter implements IImporter {

        protected abstract void addSettings(Map<String, byte[]> template, DocumentProperties properties, JSONArray operations);

        @Override
        public JSONObject createOperations(Session session, InputStream inputDocument, DocumentProperties documentProperties) {
            Map<String, byte[]> entries = entries(inputDocument);
            if (entries.containsKey(EXTENDED_DATA_ENTRY)) {
                JSONObject extendedData = new JSONObject(new String(entries.get(EXTENDED_DATA_ENTRY), StandardCharsets.UTF_8));
                documentProperties.put(IDENTIFIER, String.valueOf(extendedData.getInt("uniqueDocumentIdentifier")));
            }
            return new JSONObject().put("operations", operations(entries));
        }

        @Override
        public InputStream getDefaultDocument(InputStream templateDocument, DocumentProperties documentProperties) {
            if (null == templateDocument) {
                return null;
            }
            Map<String, byte[]> entries = entries(templateDocument);
            JSONArray operations = operations(entries);
            addSettings(entries, documentProperties, operations);
            return write(entries, operations);
        }

        /**
         * Splits the operations by their "sheet": those without one (and the sheet insertions) are global, each sheet's
         * are a part; the active part comes from the document attribute "activeSheet". The parts wait in the properties.
         */
        public void initPartitioning(Session session, InputStream inputDocument, DocumentProperties documentProperties) {
            JSONArray operations = operations(entries(inputDocument));
            JSONArray global = new JSONArray();
            Map<Integer, JSONArray> parts = new TreeMap<>();
            int active = 0;
            for (int i = 0; i < operations.length(); i++) {
                JSONObject operation = operations.getJSONObject(i);
                if (!operation.has("sheet") || "insertSheet".equals(operation.optString("name"))) {
                    global.put(operation);
                    parts.computeIfAbsent(operation.optInt("sheet", 0), k -> new JSONArray());
                    JSONObject attrs = operation.optJSONObject("attrs");
                    JSONObject document = (null == attrs) ? null : attrs.optJSONObject("document");
                    active = (null == document) ? active : document.optInt("activeSheet", active);
                } else {
                    parts.computeIfAbsent(operation.getInt("sheet"), k -> new JSONArray()).put(operation);
                }
            }
            documentProperties.put("GlobalOperations", global);
            documentProperties.put("ActiveSheetIndex", active);
            documentProperties.put("SheetCount", Math.max(1, parts.size()));
            documentProperties.put("ActivePart", parts.remove(active));
            documentProperties.put("RemainingParts", new ArrayList<>(parts.values()));
        }

        public Map<String, Object> getMetaData(DocumentProperties documentProperties) {
            return part(documentProperties.get("GlobalOperations"));
        }

        public Map<String, Object> getActivePart(DocumentProperties documentProperties) {
            return part(documentProperties.get("ActivePart"));
        }

        public Map<String, Object> getNextPart(DocumentProperties documentProperties) {
            @SuppressWarnings("unchecked")
            List<JSONArray> remaining = (List<JSONArray>) documentProperties.get("RemainingParts");
            return (null == remaining || remaining.isEmpty()) ? null : part(remaining.remove(0));
        }

        private static Map<String, Object> part(Object operations) {
            Map<String, Object> part = new HashMap<>();
            part.put("operations", (null == operations) ? new JSONArray() : operations);
            return part;
        }
    }

    /**
     * The exporter of one OOXML type: appends the applied operations (without their operation state numbers) to the
     * kept ones, writes the resources of the resource manager that they name and keeps the unique document identifier of
     * the properties (-1: none).
     */
    public abstract static class OperationsExporter implements IExporter {

        @Override
        public InputStream createDocument(Session session, InputStream documentStm, String applyOperations, ResourceManager resourceManager, DocumentProperties documentProperties) {
            Map<String, byte[]> entries = entries(documentStm);
            JSONArray operations = operations(entries);
            JSONArray applied = (null == applyOperations) ? new JSONArray() : new JSONArray(applyOperations);
            for (int i = 0; i < applied.length(); i++) {
                // the operation state numbers belong to the editing session, not to the document
                JSONObject operation = applied.getJSONObject(i);
                operation.put("osn", (Object) null);
                operation.put("opl", (Object) null);
                operations.put(operation);
            }
            if ((null != resourceManager) && (null != applyOperations)) {
                for (Matcher name = RESOURCE_NAME.matcher(applyOperations); name.find();) {
                    Resource resource = resourceManager.getResource(Resource.getUIDFromResourceName(name.group()));
                    if (null != resource) {
                        entries.put(name.group(), resource.getBuffer());
                    }
                }
            }
            String identifier = (null == documentProperties) ? null : documentProperties.optString(IDENTIFIER, null);
            if ((null != identifier) && !"-1".equals(identifier)) {
                entries.put(EXTENDED_DATA_ENTRY, new JSONObject().put("uniqueDocumentIdentifier", Integer.parseInt(identifier)).toString().getBytes(StandardCharsets.UTF_8));
            }
            return write(entries, operations);
        }
    }
}
