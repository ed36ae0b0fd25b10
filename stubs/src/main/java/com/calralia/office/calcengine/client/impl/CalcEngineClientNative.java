// Stands in for the binding of the native calc engine, which is not rebuilt. Each document is a
// cell map per handle ("sheet:col:row" -> number, text or "=formula"); the engine applies the
// operations it gets (changeCells, applyOperations, copy, paste; operations without cell contents, such as
// insertSheet, leave the cells as they are) and calculates the formula cells (numbers, cell references, + - * /,
// parentheses, SUM(range)).
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONObject;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class CalcEngineClientNative implements ICalcEngineClient {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientNative.class);

    private static final Pattern CELL_REF = Pattern.compile("\\$?([A-Z]+)\\$?([0-9]+)");

    private static final Pattern CELL_REF_IN_FORMULA = Pattern.compile("(?<![A-Z0-9$])(\\$?)([A-Z]+)(\\$?)([0-9]+)(?![A-Z0-9(])");

    private CalcEngineClientNative() {
    }

    public static CalcEngineClientNative create() throws Exception {
        return new CalcEngineClientNative();
    }

    @Override
    public String createDocument() throws Exception {
        final String sHandle = CalcEngineHandleGenerator.newHandle();
        m_lDocs.put(sHandle, new TreeMap<>());
        LOG.info("engine : created document " + sHandle);
        return sHandle;
    }

    @Override
    public void destroyDocument(String sDocHandle) throws Exception {
        m_lDocs.remove(sDocHandle);
    }

    /**
     * sOp is one operation object, an object with an "operations" array, or an array of these.
     * The answer of copy is the copied range as a changeCells operation, the answer of paste the
     * operations that write the pasted cells; every other answer lists the calculated value of each formula cell.
     */
    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOp, StringBuffer sRet) throws Exception {
        final Map<String, Object> lDoc = m_lDocs.get(sDocHandle);
        if (lDoc == null) {
            return ECalcEngineError.E_DOCUMENT_LOST;
        }
        synchronized (lDoc) {
            final Object aOps = impl_parse(sOp);
            final String sName = (aOps instanceof JSONObject) ? ((JSONObject) aOps).optString("name", null) : null;
            if ("copy".equals(sName)) {
                sRet.append(impl_copy(lDoc, ((JSONObject) aOps).getJSONObject("rangeData")));
                return ECalcEngineError.E_NONE;
            }
            final JSONArray lWritten = new JSONArray();
            impl_apply(lDoc, aOps, lWritten);
            sRet.append("paste".equals(sName) ? new JSONObject().put("operations", lWritten).toString() : impl_results(lDoc, lWritten));
        }
        return ECalcEngineError.E_NONE;
    }

    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperations) throws Exception {
        final Map<String, Object> lDoc = m_lDocs.get(sDocHandle);
        if (lDoc == null) {
            return ECalcEngineError.E_DOCUMENT_LOST;
        }
        synchronized (lDoc) {
            lDoc.clear();
            for (String sPage : lPagedOperations) {
                impl_apply(lDoc, impl_parse(sPage), new JSONArray());
            }
        }
        return ECalcEngineError.E_NONE;
    }

    @Override
    public ECalcEngineError copy(String sSourceDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        if (StringUtils.isEmpty(aEvent.sClipboardHandle)) {
            aEvent.sClipboardHandle = CalcEngineHandleGenerator.newHandle();
        }
        final StringBuffer sResult = new StringBuffer();
        final ECalcEngineError eError = executeOperation(sSourceDocumentHandle, CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent), sResult);
        if (eError == ECalcEngineError.E_NONE) {
            aEvent.sCopyOperationsJSON = sResult.toString();
        }
        return eError;
    }

    @Override
    public ECalcEngineError paste(String sTargetDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        final StringBuffer sResult = new StringBuffer();
        final ECalcEngineError eError = executeOperation(sTargetDocumentHandle, CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent), sResult);
        if (eError == ECalcEngineError.E_NONE) {
            aEvent.sPasteOperationsJSON = sResult.toString();
        }
        return eError;
    }

    @Override
    public String getVersion() throws Exception {
        // A fixed text, whatever engine runs, because this stub reads no version from a native
        // engine.
        return "calc engine stand-in 1.0";
    }

    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception {
        final String sLevel = (eLevel == ELogLevel.E_WARNING) ? "WARN" : ELogLevel.toJSON(eLevel);
        ((Logger) org.slf4j.LoggerFactory.getLogger("com.calralia.office.calcengine")).setLevel(Level.toLevel(sLevel));
    }

    @Override
    public void dispose() throws Exception {
        m_lDocs.clear();
    }

    private static Object impl_parse(String sJSON) {
        return StringUtils.trim(sJSON).startsWith("[") ? new JSONArray(sJSON) : new JSONObject(sJSON);
    }

    private static void impl_apply(Map<String, Object> lDoc, Object aOps, JSONArray lWritten) {
        if (aOps instanceof JSONArray) {
            final JSONArray lOps = (JSONArray) aOps;
            for (int i = 0; i < lOps.length(); ++i) {
                impl_apply(lDoc, lOps.get(i), lWritten);
            }
            return;
        }
        final JSONObject aOp = (JSONObject) aOps;
        final String sName = aOp.optString("name", "applyOperations");
        if ("applyOperations".equals(sName)) {
            impl_apply(lDoc, aOp.getJSONArray("operations"), lWritten);
        } else if ("changeCells".equals(sName)) {
            final JSONArray lStart = aOp.getJSONArray("start");
            impl_changeCells(lDoc, aOp.optInt("sheet", 0), impl_int(lStart, 0), impl_int(lStart, 1), aOp.getJSONArray("contents"));
        } else if ("paste".equals(sName)) {
            // the copied operations are moved to the target range, keeping their distance to the first one
            final JSONObject aTarget = aOp.getJSONObject("rangeData");
            final JSONArray lCopied = aOp.getJSONObject("copyOperations").getJSONArray("operations");
            final JSONArray lOrigin = lCopied.getJSONObject(0).getJSONArray("start");
            final JSONArray lTarget = aTarget.getJSONArray("start");
            final int nCols = impl_int(lTarget, 0) - impl_int(lOrigin, 0);
            final int nRows = impl_int(lTarget, 1) - impl_int(lOrigin, 1);
            for (int i = 0; i < lCopied.length(); ++i) {
                final JSONObject aCopied = lCopied.getJSONObject(i);
                final JSONArray lStart = aCopied.getJSONArray("start");
                final JSONObject aMoved = impl_changeCellsOp(aTarget.optInt("sheet", 0), impl_int(lStart, 0) + nCols,
                    impl_int(lStart, 1) + nRows, impl_move(aCopied.getJSONArray("contents"), nCols, nRows));
                impl_apply(lDoc, aMoved, lWritten);
                lWritten.put(aMoved);
            }
        } else if (aOp.has("contents")) {
            // Only unknown operations that carry contents are rejected. Any other unknown
            // operation, such as an insert of rows, is accepted and leaves the stored cells where
            // they are, while a full spreadsheet engine would shift them.
            throw new IllegalArgumentException("operation '" + sName + "' not supported.");
        }
    }

    /** The contents moved by nCols/nRows: the relative references of their formulas move along. */
    private static JSONArray impl_move(JSONArray lRows, int nCols, int nRows) {
        final JSONArray lMoved = new JSONArray();
        for (int r = 0; r < lRows.length(); ++r) {
            final JSONArray lCells = (JSONArray) lRows.get(r);
            final JSONArray lMovedCells = new JSONArray();
            for (int c = 0; c < lCells.length(); ++c) {
                final Object aValue = lCells.get(c);
                if (!(aValue instanceof String) || !((String) aValue).startsWith("=")) {
                    lMovedCells.put(aValue);
                    continue;
                }
                final Matcher aRef = CELL_REF_IN_FORMULA.matcher(((String) aValue).toUpperCase());
                final StringBuilder sMoved = new StringBuilder();
                while (aRef.find()) {
                    final int nCol = impl_col(aRef.group(2)) + (aRef.group(1).isEmpty() ? nCols : 0);
                    final int nRow = Integer.parseInt(aRef.group(4)) + (aRef.group(3).isEmpty() ? nRows : 0);
                    aRef.appendReplacement(sMoved, (nCol < 0 || nRow < 1) ? "#REF!" : aRef.group(1) + impl_colName(nCol) + aRef.group(3) + nRow);
                }
                aRef.appendTail(sMoved);
                lMovedCells.put(sMoved.toString());
            }
            lMoved.put(lMovedCells);
        }
        return lMoved;
    }

    private static int impl_col(String sLetters) {
        int nCol = 0;
        for (char c : sLetters.toCharArray()) {
            nCol = nCol * 26 + (c - 'A' + 1);
        }
        return nCol - 1;
    }

    private static String impl_colName(int nCol) {
        return (nCol < 26 ? "" : impl_colName(nCol / 26 - 1)) + (char) ('A' + nCol % 26);
    }

    private static void impl_changeCells(Map<String, Object> lDoc, int nSheet, int nCol, int nRow, JSONArray lRows) {
        for (int r = 0; r < lRows.length(); ++r) {
            final JSONArray lCells = (JSONArray) lRows.get(r);
            for (int c = 0; c < lCells.length(); ++c) {
                final Object aValue = lCells.get(c);
                if (JSONObject.NULL.equals(aValue)) {
                    lDoc.remove(impl_key(nSheet, nCol + c, nRow + r));
                } else {
                    lDoc.put(impl_key(nSheet, nCol + c, nRow + r), aValue);
                }
            }
        }
    }

    private static String impl_copy(Map<String, Object> lDoc, JSONObject aRange) {
        final int nSheet = aRange.optInt("sheet", 0);
        final JSONArray lStart = aRange.getJSONArray("start");
        final JSONArray lEnd = aRange.has("end") ? aRange.getJSONArray("end") : lStart;
        final JSONArray lRows = new JSONArray();
        for (int r = impl_int(lStart, 1); r <= impl_int(lEnd, 1); ++r) {
            final JSONArray lCells = new JSONArray();
            for (int c = impl_int(lStart, 0); c <= impl_int(lEnd, 0); ++c) {
                final Object aValue = lDoc.get(impl_key(nSheet, c, r));
                lCells.put(aValue == null ? JSONObject.NULL : aValue);
            }
            lRows.put(lCells);
        }
        final JSONObject aOp = impl_changeCellsOp(nSheet, impl_int(lStart, 0), impl_int(lStart, 1), lRows);
        return new JSONObject().put("operations", new JSONArray().put(aOp)).toString();
    }

    private static String impl_results(Map<String, Object> lDoc, JSONArray lOps) {
        for (Map.Entry<String, Object> aCell : lDoc.entrySet()) {
            if (aCell.getValue() instanceof String && ((String) aCell.getValue()).startsWith("=")) {
                final String[] lKey = aCell.getKey().split(":");
                final int nSheet = Integer.parseInt(lKey[0]);
                Object aResult;
                try {
                    final double nValue = new Formula(lDoc, nSheet, ((String) aCell.getValue()).substring(1), 0).parse();
                    aResult = !Double.isFinite(nValue) ? "#DIV/0!" : (nValue == Math.rint(nValue) && Math.abs(nValue) < 1e15) ? (Object) (long) nValue : nValue;
                } catch (RuntimeException ex) {
                    aResult = "#VALUE!";
                }
                lOps.put(impl_changeCellsOp(nSheet, Integer.parseInt(lKey[1]), Integer.parseInt(lKey[2]), new JSONArray().put(new JSONArray().put(aResult))));
            }
        }
        return new JSONObject().put("operations", lOps).toString();
    }

    private static JSONObject impl_changeCellsOp(int nSheet, int nCol, int nRow, JSONArray lContents) {
        return new JSONObject().put("name", "changeCells").put("sheet", nSheet)
            .put("start", new JSONArray().put(nCol).put(nRow)).put("contents", lContents);
    }

    private static int impl_int(JSONArray lValues, int nIndex) {
        return ((Number) lValues.get(nIndex)).intValue();
    }

    private static String impl_key(int nSheet, int nCol, int nRow) {
        return nSheet + ":" + nCol + ":" + nRow;
    }

    /** Recursive descent over one formula (without its '='). */
    private static final class Formula {

        Formula(Map<String, Object> lDoc, int nSheet, String sFormula, int nDepth) {
            if (nDepth > 100) {
                throw new IllegalStateException("circular reference");
            }
            m_lDoc = lDoc;
            m_nSheet = nSheet;
            m_sFormula = sFormula.toUpperCase().replace(" ", "");
            m_nDepth = nDepth;
        }

        double parse() {
            final double nValue = impl_sum();
            if (m_nPos < m_sFormula.length()) {
                throw new IllegalArgumentException("unexpected '" + m_sFormula.charAt(m_nPos) + "'");
            }
            return nValue;
        }

        private double impl_sum() {
            double nValue = impl_product();
            while (true) {
                if (impl_eat('+')) {
                    nValue += impl_product();
                } else if (impl_eat('-')) {
                    nValue -= impl_product();
                } else {
                    return nValue;
                }
            }
        }

        private double impl_product() {
            double nValue = impl_factor();
            while (true) {
                if (impl_eat('*')) {
                    nValue *= impl_factor();
                } else if (impl_eat('/')) {
                    nValue /= impl_factor();
                } else {
                    return nValue;
                }
            }
        }

        private double impl_factor() {
            if (impl_eat('-')) {
                return -impl_factor();
            }
            if (impl_eat('(')) {
                final double nValue = impl_sum();
                impl_expect(')');
                return nValue;
            }
            final String sWord = impl_word();
            if (!sWord.isEmpty() && (Character.isDigit(sWord.charAt(0)) || sWord.charAt(0) == '.')) {
                return Double.parseDouble(sWord);
            }
            if (impl_eat('(')) {
                // Every function except SUM throws here, and impl_results then shows the cell as
                // #VALUE!. So a formula such as =AVERAGE(A1:A3), which a full spreadsheet engine
                // evaluates, gives #VALUE! in this stub.
                if (!"SUM".equals(sWord)) {
                    throw new IllegalArgumentException("function '" + sWord + "' not supported");
                }
                final int[] lFrom = impl_ref(impl_word());
                final int[] lTo = impl_eat(':') ? impl_ref(impl_word()) : lFrom;
                impl_expect(')');
                double nSum = 0;
                for (int c = lFrom[0]; c <= lTo[0]; ++c) {
                    for (int r = lFrom[1]; r <= lTo[1]; ++r) {
                        nSum += impl_cellValue(c, r);
                    }
                }
                return nSum;
            }
            final int[] lRef = impl_ref(sWord);
            return impl_cellValue(lRef[0], lRef[1]);
        }

        private double impl_cellValue(int nCol, int nRow) {
            final Object aValue = m_lDoc.get(impl_key(m_nSheet, nCol, nRow));
            if (aValue == null) {
                return 0;
            }
            if (aValue instanceof Number) {
                return ((Number) aValue).doubleValue();
            }
            final String sValue = aValue.toString();
            if (sValue.startsWith("=")) {
                return new Formula(m_lDoc, m_nSheet, sValue.substring(1), m_nDepth + 1).parse();
            }
            return Double.parseDouble(sValue);
        }

        private int[] impl_ref(String sRef) {
            final Matcher aMatch = CELL_REF.matcher(sRef);
            if (!aMatch.matches()) {
                throw new IllegalArgumentException("no cell reference : '" + sRef + "'");
            }
            return new int[] { impl_col(aMatch.group(1)), Integer.parseInt(aMatch.group(2)) - 1 };
        }

        private String impl_word() {
            final int nStart = m_nPos;
            while (m_nPos < m_sFormula.length() && (Character.isLetterOrDigit(m_sFormula.charAt(m_nPos)) || ".$".indexOf(m_sFormula.charAt(m_nPos)) >= 0)) {
                ++m_nPos;
            }
            return m_sFormula.substring(nStart, m_nPos);
        }

        private boolean impl_eat(char c) {
            if (m_nPos < m_sFormula.length() && m_sFormula.charAt(m_nPos) == c) {
                ++m_nPos;
                return true;
            }
            return false;
        }

        private void impl_expect(char c) {
            if (!impl_eat(c)) {
                throw new IllegalArgumentException("'" + c + "' expected");
            }
        }

        private final Map<String, Object> m_lDoc;
        private final int m_nSheet;
        private final String m_sFormula;
        private final int m_nDepth;
        private int m_nPos = 0;
    }

    private final Map<String, Map<String, Object>> m_lDocs = new ConcurrentHashMap<>();
}
