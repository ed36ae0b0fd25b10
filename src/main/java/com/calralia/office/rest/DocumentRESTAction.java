package com.calralia.office.rest;

import com.calralia.ajax.fileholder.ByteArrayFileHolder;
import com.calralia.ajax.requesthandler.AJAXActionService;
import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.exception.OXException;
import com.calralia.file.storage.DefaultFile;
import com.calralia.file.storage.File;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.crypto.CryptoFileAccessFactory;
import com.calralia.log.Log;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.DocumentMetaData;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.realtime.dispatch.RealtimeDispatcher;
import com.calralia.realtime.packet.Message;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.payload.PayloadTree;
import com.calralia.realtime.payload.PayloadTreeNode;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import java.util.ArrayList;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The base of the document actions of the AJAX module "office": file access, new file metadata, file answers and the
 * synchronous request to a document's realtime connection.
 */
public abstract class DocumentRESTAction implements AJAXActionService {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(DocumentRESTAction.class);

    /**
     * Given as folder to {@link #getNewFile}: the request's "target_folder_id" names the folder.
     */
    protected static final String USE_DEFAULT_TARGET_FOLDER_ID = null;

    /**
     * The request parameter that names the realtime resource of the document's connection.
     */
    private static final String PARAM_RESOURCE = "resource";
    private static final long CONNECTION_TIMEOUT = 20000;

    protected DocumentRESTAction(ServiceLookup servicesDEPRECATED) {
    }

    /**
     * Sends the message with the data to the realtime connection of the client's open document, the group of the
     * request's "resource", on behalf of the client "rtid" of the session, and answers the data of its reply; without
     * an open connection or a reply in time, the error GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR.
     */
    protected JSONObject sendConnectionMessageSynchronously(AJAXRequestData request, ServerSession session, String message, String namespace, JSONObject data) {
        final JSONObject rtData = new JSONObject().put(RTActionParameters.KEY_SESSION, session.getSessionID());
        if (null != request.getParameter(RTActionParameters.KEY_RTID)) {
            rtData.put(RTActionParameters.KEY_RTID, request.getParameter(RTActionParameters.KEY_RTID));
        }
        final Message stanza = new Message();
        stanza.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(data, "json", namespace, message)).build()));
        stanza.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(rtData, "json", RTActionParameters.KEY_OFFICE, RTActionParameters.KEY_RTDATA)).build()));
        try {
            final RealtimeDispatcher dispatcher = RealtimeDispatcher.get();
            final Stanza answer = (null == dispatcher) ? null : dispatcher.request(request.getParameter(PARAM_RESOURCE), stanza, CONNECTION_TIMEOUT);
            for (PayloadTree tree : (null == answer) ? new ArrayList<PayloadTree>() : answer.getPayloadTrees()) {
                if (tree.getRoot().getPayloadElement().getData() instanceof JSONObject) {
                    return (JSONObject) tree.getRoot().getPayloadElement().getData();
                }
            }
        } catch (OXException e) {
            LOG.info("No realtime connection answers message '" + message + "' in namespace '" + namespace + "' for " + request.getParameter(PARAM_RESOURCE) + ": " + e.getMessage());
        }
        return ErrorCode.GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR.getAsJSONResultObject();
    }

    /**
     * The JSON as result; without JSON, the error GENERAL_ARGUMENTS_ERROR.
     */
    protected AJAXRequestResult getAjaxRequestResult(JSONObject json) {
        return new AJAXRequestResult((null == json) ? ErrorCode.GENERAL_ARGUMENTS_ERROR.getAsJSONResultObject() : json);
    }

    protected IDBasedFileAccess getFileAccess(ServerSession session, AJAXRequestData request) {
        return getFileAccess(session, request, "");
    }

    /**
     * The session's file access; for a crypto action ("Decrypt") the crypto access with the request's auth code.
     *
     * @return the access, or null when there is no storage or the auth code is refused
     */
    protected IDBasedFileAccess getFileAccess(ServerSession session, AJAXRequestData request, String cryptoAction) {
        final IDBasedFileAccessFactory fileFactory = ServiceLookupRegistry.get().getService(IDBasedFileAccessFactory.class);
        if (null == fileFactory) {
            return null;
        }
        final IDBasedFileAccess fileAccess = fileFactory.createAccess(session);
        if (StringUtils.isEmpty(cryptoAction)) {
            return fileAccess;
        }
        final CryptoFileAccessFactory cryptoFactory = ServiceLookupRegistry.get().getService(CryptoFileAccessFactory.class);
        try {
            return (null == cryptoFactory) ? null : cryptoFactory.createAccess(fileAccess, cryptoAction, session, request.getParameter(ParameterDefinitions.PARAM_AUTH_CODE));
        } catch (OXException e) {
            LOG.info("Crypto file access refused: " + e.getMessage());
            return null;
        }
    }

    /**
     * The metadata of a new file in the folder: named by the request's "target_filename" (else after the template
     * file) with the extension.
     */
    protected File getNewFile(AJAXRequestData request, String folderId, String mimeType, String extension, File templateFile, boolean binaryConverted) {
        final DefaultFile file = new DefaultFile();
        String name = request.getParameter("target_filename");
        if (StringUtils.isEmpty(name)) {
            final String templateName = (null == templateFile) ? null : FileHelper.getBaseName(templateFile.getFileName());
            name = (null == templateName) ? "unnamed" : (templateName.contains(".") ? templateName.substring(0, templateName.lastIndexOf('.')) : templateName);
        }
        name = name + "." + extension;
        file.setFolderId((USE_DEFAULT_TARGET_FOLDER_ID == folderId) ? request.getParameter("target_folder_id") : folderId);
        file.setFileName(name);
        file.setTitle(name);
        file.setFileMIMEType(mimeType);
        if (binaryConverted) {
            file.getMeta().put(DocumentMetaData.META_BINARY_CONVERTED, Boolean.TRUE);
        }
        return file;
    }

    /**
     * The data as file ("file" format) or as JSON with its name, mime type and a data URL ("json").
     */
    protected AJAXRequestResult createFileRequestResult(AJAXRequestData request, byte[] data, String format, String mimeType, String fileName) {
        request.setFormat(format);
        if ("json".equals(format)) {
            final JSONObject json = new JSONObject();
            json.put("filename", fileName);
            json.put("mimetype", mimeType);
            json.put("dataurl", "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(data));
            return new AJAXRequestResult(json);
        }
        final ByteArrayFileHolder fileHolder = new ByteArrayFileHolder(data);
        fileHolder.setName(fileName);
        fileHolder.setContentType(mimeType);
        return new AJAXRequestResult(fileHolder, "file");
    }
}
