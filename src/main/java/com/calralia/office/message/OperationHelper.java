package com.calralia.office.message;

import com.calralia.office.imagemgr.Resource;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.json.JSONHelper;
import com.calralia.office.tools.message.MessageChunk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for objects that carry operations in their "operations" array, and for the operations of message chunks.
 */
public class OperationHelper {

    private OperationHelper() {
    }

    /**
     * Appends the operations of the source to those of the target; the target gets an array when it has none.
     */
    public static void appendJSON(JSONObject target, JSONObject source) {
        if ((null != target) && (null != source)) {
            JSONArray targetOps = target.optJSONArray("operations");
            if (null == targetOps) {
                targetOps = new JSONArray();
                target.put("operations", targetOps);
            }
            JSONHelper.appendArray(targetOps, source.optJSONArray("operations"));
        }
    }

    /**
     * The osn that follows the operations: the osn plus opl of the last operation that has an osn, with one for each
     * operation after it; the count of operations when none has an osn.
     */
    public static int getFollowUpOSN(JSONObject operationsObject) {
        final JSONArray operations = (null == operationsObject) ? null : operationsObject.optJSONArray("operations");
        if (null == operations) {
            return 0;
        }
        for (int i = operations.length() - 1; i >= 0; i--) {
            final JSONObject operation = operations.optJSONObject(i);
            if ((null != operation) && operation.has("osn")) {
                return operation.getInt("osn") + operation.optInt("opl", 1) + (operations.length() - 1 - i);
            }
        }
        return operations.length();
    }

    /**
     * Appends the operations of the chunks to the target's "operations"; with copy as copies.
     */
    public static void appendOperationChunks(JSONObject target, List<MessageChunk> chunks, boolean copy) {
        if ((null != target) && (null != chunks)) {
            JSONArray targetOps = target.optJSONArray("operations");
            if (null == targetOps) {
                targetOps = new JSONArray();
                target.put("operations", targetOps);
            }
            for (MessageChunk chunk : chunks) {
                if (copy) {
                    final JSONArray operations = new JSONArray();
                    appendOperationsFromMessageChunk(operations, chunk);
                    JSONHelper.appendArray(targetOps, new JSONArray(operations.toString()));
                } else {
                    appendOperationsFromMessageChunk(targetOps, chunk);
                }
            }
        }
    }

    /**
     * Appends the operations of the chunk's actions ({"actions": [{"operations": [..]}, ..]}) to the target.
     */
    public static void appendOperationsFromMessageChunk(JSONArray target, MessageChunk chunk) {
        final JSONArray actions = ((null == chunk) || (null == chunk.getOperations())) ? null : chunk.getOperations().optJSONArray("actions");
        for (int i = 0; (null != actions) && (i < actions.length()); i++) {
            final JSONObject action = actions.optJSONObject(i);
            if (null != action) {
                JSONHelper.appendArray(target, action.optJSONArray("operations"));
            }
        }
    }

    /**
     * An operation that changes nothing and brings the client to the given osn.
     */
    public static JSONObject createSyncNoOperation(int osn) {
        return new JSONObject().put("name", "noOp").put("osn", osn - 1).put("opl", 1);
    }

    public static JSONObject debugGetFirstOperationFromMessageChunkList(List<MessageChunk> chunks) {
        final JSONArray operations = operationsOf(chunks);
        return (operations.length() > 0) ? operations.optJSONObject(0) : null;
    }

    public static JSONObject debugGetLastOperationFromMessageChunkList(List<MessageChunk> chunks) {
        final JSONArray operations = operationsOf(chunks);
        return (operations.length() > 0) ? operations.optJSONObject(operations.length() - 1) : null;
    }

    private static JSONArray operationsOf(List<MessageChunk> chunks) {
        final JSONArray operations = new JSONArray();
        for (int i = 0; (null != chunks) && (i < chunks.size()); i++) {
            appendOperationsFromMessageChunk(operations, chunks.get(i));
        }
        return operations;
    }

    /**
     * The chunk's operations must start at the server's osn and follow each other without gaps (each osn is the osn
     * plus opl of the one before); otherwise HANGUP_INVALID_OSN_DETECTED_ERROR.
     */
    public static ErrorCode hasValidOperations(MessageChunk chunk, int serverOSN) {
        final JSONArray operations = new JSONArray();
        appendOperationsFromMessageChunk(operations, chunk);
        int expected = serverOSN;
        for (int i = 0; i < operations.length(); i++) {
            final JSONObject operation = operations.optJSONObject(i);
            if ((null == operation) || !operation.has("osn") || !operation.has("opl") || (operation.optInt("osn", -1) != expected)) {
                return ErrorCode.HANGUP_INVALID_OSN_DETECTED_ERROR;
            }
            expected += operation.optInt("opl");
        }
        return ErrorCode.NO_ERROR;
    }

    public static String operationToString(JSONObject operation) {
        return (null == operation) ? "null" : operation.toString();
    }

    /**
     * Puts the data into the result: as data URL ("dataurl") for the return type "dataurl", otherwise as a resource of
     * the resource manager, whose managed id goes into "resourceid". Nothing is put when the stream cannot be read.
     */
    public static void appendData(ResourceManager resourceManager, JSONObject result, InputStream data, String returnType, String mimeType) {
        final byte[] bytes;
        try {
            bytes = IOUtils.toByteArray(data);
        } catch (IOException e) {
            return;
        }
        if ("dataurl".equals(returnType)) {
            result.put("dataurl", "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes));
        } else if (null != resourceManager) {
            final Resource resource = resourceManager.getResource(resourceManager.addResource(bytes));
            if (null != resource) {
                result.put("resourceid", (null != resource.getManagedId()) ? resource.getManagedId() : Resource.getManagedIdFromUID(resource.getUID()));
            }
        }
    }
}
