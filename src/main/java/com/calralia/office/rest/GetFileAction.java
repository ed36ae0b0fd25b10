/*
 * Serves a single resource, usually an image, out of a stored office document to a user who may
 * read that document. perform checks the id, folder and resource parameters. For names starting
 * with "uid" it first tries the in-memory ResourceManager; otherwise it opens the document stream
 * and passes it to getZipEntryStream. getZipEntryStream walks the ZIP entries, recursing into an
 * embedded document stream, and turns EMF, WMF and object-replacement images into PNG through the
 * document converter. getImageExtents supplies the optional target pixel size for that conversion,
 * and createFileRequestResult wraps the bytes that were found.
 */
package com.calralia.office.rest;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.ajax.requesthandler.DispatcherNotes;
import com.calralia.documentconverter.IDocumentConverter;
import com.calralia.exception.ExceptionUtils;
import com.calralia.log.LogFactory;
import com.calralia.office.document.DocFileHelper;
import com.calralia.office.imagemgr.Resource;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.rest.tools.EncryptionInfo;
import com.calralia.office.rest.tools.HttpStatusCode;
import com.calralia.office.tools.doc.StreamInfo;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.office.tools.session.SessionUtils;
import com.calralia.office.tools.user.AuthorizationCache;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

@DispatcherNotes(defaultFormat="file",allowPublicSession=true)
public class GetFileAction extends DocumentRESTAction {

    protected static final Log LOG = LogFactory.getLog(GetFileAction.class);

    /**
     * Cache of resources keyed by UID: perform reads shape images from it and adds managed
     * resources it had to load itself, so a later request for the same UID finds them here.
     */
    private ResourceManager resourceManager = null;

    /**
     * Keeps the given resource manager for the uid lookups in perform; the superclass is built
     * with null.
     */
    public GetFileAction(ServiceLookup servicesDEPRECATED, ResourceManager resMgr) {
       super(null);
        resourceManager = resMgr;
    }

     @Override
    public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) {
        // Stays null until some path produces a response; if it is still null at the end, the
        // empty JSON fallback is returned.
        AJAXRequestResult requestResult = null;
        String resourceName = request.getParameter("get_filename");
        String getFormat = request.getParameter("get_format");
        String filename = "unknown file";

        String fileId = request.getParameter("id");
        String folderId = request.getParameter("folder_id");

        // Integer.MIN_VALUE marks that no user id was obtained, so a failing lookup leads to the
        // 403 branch below.
        int userId = Integer.MIN_VALUE;
        // Both ids are needed for the permission check and the storage lookup. If either is
        // missing the answer is 400, and because requestResult is then set, the final fallback is
        // skipped.
        if (StringUtils.isEmpty(fileId) || StringUtils.isEmpty(folderId)) {
            requestResult = new AJAXRequestResult();
            requestResult.setHttpStatusCode(HttpStatusCode.BAD_REQUEST.getStatusCode());
            LOG.error(new StringBuilder("AjaxRequest GetFileAction: fileId/folderId not valid: ").
                    append(fileId).append('/').append(folderId).toString());
       } else {
           try {
               userId = SessionUtils.getUserId(session);
           } catch(Exception e) {
               LOG.error("AjaxRequest GetFileAction exception caught while trying to get user id", e);
           }

           // Continues only with a valid user id and read permission on the file; otherwise the
           // else branch returns 403.
           if ((Integer.MIN_VALUE != userId) && FileHelper.canReadFile(session, folderId, fileId, userId)) {
                if (StringUtils.isEmpty(resourceName))  {
                    AJAXRequestResult result = new AJAXRequestResult();
                    result.setHttpStatusCode(HttpStatusCode.BAD_REQUEST.getStatusCode());
                    LOG.error("AjaxRequest GetFileAction error while checking resource name");
                    return result;
                }

                // Removes a leading "./" so the name can be compared with ZIP entry names, e.g.
                // "./word/media/image1.png" becomes "word/media/image1.png".
                if(resourceName.startsWith("./")) {
                    resourceName = resourceName.substring(2);
                }
                filename = FileHelper.getBaseName(resourceName);
                LOG.debug("AjaxRequest GetFileAction request for " + filename);
                // Any format other than "json", including a missing one, is normalized to "file".
                if(!"json".equals(getFormat))
                    getFormat = "file";

                if (filename.startsWith("uid")) { // if resource is a shape, path name starts with "uid....""
                    // The UID is parsed from the base name and looked up in the resource manager;
                    // a missing resource leaves resdata null.
                    long uid = Resource.getUIDFromResourceName(filename);
                    Resource nodeResource = resourceManager.getResource(uid);
                    byte[] resdata = (null != nodeResource) ? nodeResource.getBuffer() : null;

                    LOG.trace("AjaxRequest GetFileAction resource data " + filename + " not found in resourceManager.");
                    if(null==resdata) {
                        try {
                            // Fallback: resolves the UID to a managed id and loads the resource
                            // from it, adding it to the resource manager when it has data.
                            // Exceptions are only logged at debug level and leave resdata null, so
                            // the document stream is tried next.
                            String managedId = Resource.getManagedIdFromUID(uid);
                            if((null != managedId) && (managedId.length() > 0)) {
                                Resource managedResource = Resource.createFrom(null, managedId);
                                resdata = (null != managedResource) ? managedResource.getBuffer() : null;
                                if(null != resdata) {
                                    resourceManager.addResource(managedResource);
                                }
                            }
                        } catch (Exception e) {
                            LOG.debug("AjaxRequest GetFileAction exception caught while trying to create managed resource." , e);
                        }
                    }
                    if(null != resdata) {
                        requestResult = createFileRequestResult(request, resdata, getFormat, DocFileHelper.getMimeType(resourceName), resourceName);
                    }
                }
                // Reached when the name does not start with "uid" or both UID lookups yielded no
                // data.
                if(null==requestResult) {
                    LOG.trace("AjaxRequest GetFileAction image must be retrieved from document stream");

                    StorageHelper storageHelper = new StorageHelper(null, session, folderId);
                    // When the authorization cache holds a key for this context, user and file,
                    // encryption info is built from it; otherwise the empty string is passed on.
                    String authCode = AuthorizationCache.getKey(""+session.getContextId(), ""+session.getUserId(), fileId);
                    String encryptionInfo="";
                    // Puts version "0" into the request, which getDocumentStream then receives.
                    request.putParameter("version", "0");
                    if(null != authCode) {
                        encryptionInfo = EncryptionInfo.createEncryptionInfo(session, authCode);
                    }
                    // Both the StreamInfo and its document stream are closed by try-with-resources
                    // once the entry has been copied out.
                    try (StreamInfo streamInfo = DocFileHelper.getDocumentStream(null, session, request, storageHelper, encryptionInfo)) {
                        try (InputStream documentStm = streamInfo.getDocumentStream()) {
                            if(null != documentStm) {
                                LOG.trace("AjaxRequest GetFileAction document stream successfully retrieved - try to get substream for resource data " + filename);
                                // One-element array used as an out parameter: getZipEntryStream
                                // writes the MIME type of whatever it returns into slot 0.
                                String[] mimeType = new String[]{""};
                                try (InputStream resultStm = getZipEntryStream(documentStm, session, resourceName, mimeType, getImageExtents(request))) {
                                    if(null != resultStm) {
                                        // The entry is fully buffered, so the result does not
                                        // depend on the streams that are closed right after.
                                        byte[] buffer = IOUtils.toByteArray(resultStm);
                                        if(null != buffer) {
                                            // Passes the base name here, while the UID path above
                                            // passes the full resourceName.
                                            requestResult = createFileRequestResult(request, buffer, getFormat, mimeType[0], filename);
                                            LOG.trace("AjaxRequest GetFileAction resource data " + filename + " successfully retrieved.");
                                        } else {
                                            LOG.warn("AjaxRequest GetFileAction resource data " + filename + " not found.");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Read errors are only logged; requestResult stays null and the empty JSON
                        // fallback is used.
                        LOG.error("AjaxRequest GetFileAction exception caught while reading data from document stream.", e);
                    }
                }
            } else {
               AJAXRequestResult result = new AJAXRequestResult();
               result.setHttpStatusCode(HttpStatusCode.FORBIDDEN.getStatusCode());
               LOG.error("AjaxRequest GetFileAction error while checking file access rights");
               return result;
            }
        }
        // When nothing was found, the answer is an empty result with its format switched to json,
        // not an error status.
        if(null==requestResult)
        {
            LOG.warn("AjaxRequest: GetFileAction request not successfully processed for resource: "
                + ((null == resourceName) ? "unknown resource name" : resourceName)
                + " in: " + filename);
            request.setFormat("json");
            requestResult = new AJAXRequestResult();
        }
        return requestResult;
    }
    /*
     searches the ZIP stream (and a nested "oxoffice/documentStream" entry) for the
     entry matching resourceName and returns its data, converting EMF/WMF and
     object replacement images via the document converter
     */
    private final InputStream getZipEntryStream(InputStream documentStm, ServerSession session, String resourceName, String[] mimeType, Dimension extents) {
        // Stays null when the stream is null, no entry matches or reading fails; perform treats
        // that as not found.
        InputStream resultStm = null;
        if(null != documentStm) {
            String filename = FileHelper.getBaseName(resourceName);
            String uidResourceName = null;
            // Names starting with "uid" may sit under any folder in the archive, so they are
            // matched by suffix below; "uid" alone is too short to qualify.
            if(filename.startsWith("uid") && (filename.length()>3)){
                uidResourceName = filename;
            }

             try(ZipInputStream zipInputStm = new ZipInputStream(documentStm)) {
                 ZipEntry zipEntry = null;
                 // Stops at the first hit, which may come from a nested stream.
                 while((null == resultStm) && (null != (zipEntry=zipInputStm.getNextEntry()))) {
                     try {
                         String curEntryName = zipEntry.getName();
                         // This entry holds another ZIP document; it is buffered and searched
                         // recursively with the same arguments, and a result from it ends the
                         // loop.
                         if(curEntryName.equals("oxoffice/documentStream")) {
                             byte[] entryBuffer = IOUtils.toByteArray(zipInputStm);
                             if(null != entryBuffer) {
                                 try(InputStream entryInputStream = new ByteArrayInputStream(entryBuffer)) {
                                     resultStm = getZipEntryStream(entryInputStream, session, resourceName, mimeType, extents);
                                 }
                             }
                         } else if(curEntryName.equals(resourceName) || ((null != uidResourceName) && curEntryName.endsWith(uidResourceName))) {
                             byte[] entryBuffer = null;
                             try {
                                 // A read error here is logged and leaves entryBuffer null, so the
                                 // entry is skipped and the search continues.
                                 entryBuffer = IOUtils.toByteArray(zipInputStm);
                            }	catch (IOException e1) {
                                LOG.error("AjaxRequest GetFileAction.getZipEntryStream exception caught while trying to read data from document stream.", e1);
                            }
                             if(null != entryBuffer) {
                                 // Lower-cased, so "IMAGE.EMF" also triggers conversion.
                                 String fileExtension = FilenameUtils.getExtension(resourceName).trim().toLowerCase();
                                 if( fileExtension.equals("emf") ||
                                     fileExtension.equals("wmf") ||
                                     (resourceName.indexOf("ObjectReplacements/")>-1)) {
                                     // embedded OLE with image, convert it to a PNG stream
                                     IDocumentConverter documentConverter = ServiceLookupRegistry.get().getService(IDocumentConverter.class);
                                     // Without a converter service the raw bytes are returned
                                     // below.
                                     if(null != documentConverter) {
                                         // The "graphic" job gets the input stream, its type taken
                                         // from the extension, the target type image/png, the name
                                         // for information and, when given, the pixel size.
                                         final HashMap<String, Object> jobProperties = new HashMap<>(8);
                                         final HashMap<String, Object> resultProperties = new HashMap<>(8);
                                         try(InputStream inputStm = new ByteArrayInputStream(entryBuffer)) {
                                             jobProperties.put("InputStream", inputStm);
                                             jobProperties.put("InputType", fileExtension);
                                             jobProperties.put("MimeType", "image/png");
                                             jobProperties.put("info_Filename", resourceName);
                                             if(null!=extents) {
                                                 jobProperties.put("PixelWidth", extents.width);
                                                 jobProperties.put("PixelHeight", extents.height);
                                             }

                                             resultStm = documentConverter.convert("graphic", jobProperties, resultProperties);
                                             // The MIME type reported by the converter is used for
                                             // the output, not the requested image/png.
                                             mimeType[0] = (String)resultProperties.get("MimeType");
                                         }
                                     }
                                 }
                                 // If conversion was not attempted, had no converter or returned
                                 // null, the raw entry bytes are returned with a MIME type derived
                                 // from the resource name.
                                 if(null == resultStm) {
                                     resultStm = new ByteArrayInputStream(entryBuffer);
                                     mimeType[0] = DocFileHelper.getMimeType(resourceName);
                                 }
                             }
                        }
                    } finally {
                        // Closing the entry in finally lets getNextEntry advance even when reading
                        // failed part-way.
                        zipInputStm.closeEntry();
                    }
                }
             } catch (Throwable e) {
                // Any Throwable from reading or converting is first passed to handleThrowable,
                // then logged.
                com.calralia.exception.ExceptionUtils.handleThrowable(e);
                LOG.error("AjaxRequest GetFileAction.getZipEntryStream exception caught while trying to read data from document stream.", e);
             }
         }
         return resultStm;
    }

    /** Gets the extents for the requested image from the request URL, if
        existing. A missing or non-positive dimension is set to -1,
        corresponding to the original image size.

        @param request request data containing the URL parameters.

        @return the extents for the requested image; null if both
        dimensions are zero or a parameter cannot be parsed.
     */
    private static final Dimension getImageExtents(AJAXRequestData request) {
        // Examples: width=200 with no height gives (200, -1); width=0 alone still gives (-1, -1),
        // since null is returned only when both are an explicit 0; width=abc gives null through
        // the catch.
        try {
            final String widthParam   = request.getParameter("width");
            final String heightParam  = request.getParameter("height");
            int width  = -1;
            int height = -1;

            if (StringUtils.isNotEmpty(widthParam))
                width = Integer.parseInt(widthParam);
            if (StringUtils.isNotEmpty(heightParam))
                height = Integer.parseInt(heightParam);

            if ((width == 0) && (height == 0))
                return null;

            return new Dimension((width > 0) ? width : -1, (height > 0) ? height : -1);
        }
        catch (NumberFormatException e) {
            LOG.error("AjaxRequest GetFileAction exception caught while parsing width/height parameters", e);
            return null;
        }
    }
}
