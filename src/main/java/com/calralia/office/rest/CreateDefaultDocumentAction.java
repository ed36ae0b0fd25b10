/*
 * Creates a new office document for a REST request, either from a built-in default or by copying
 * an existing file given by file_id. perform picks the path from the presence of file_id, turns
 * any thrown exception into an error code, wraps the JSON in an AJAXRequestResult and reports a
 * create or error event to Statistics. The default path reads the shared EmptyDocumentCache, keyed
 * by module and user language code, and on a miss runs an importer over a template resource. For
 * text and presentation it then extracts operations, and when fast load is active it stores the
 * HTML, operations and bytes in the cache. The template path reads the file's metadata and
 * content, converts them when the format calls for it, and falls back to the user's documents
 * folder when the target folder lacks rights.
 */
package com.calralia.office.rest;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.documentconverter.IDocumentConverter;
import com.calralia.exception.OXException;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.IDBasedFolderAccess;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.groupware.ldap.User;
import com.calralia.log.Log;
import com.calralia.office.document.DocFileHelper;
import com.calralia.office.document.EmptyDocData;
import com.calralia.office.document.EmptyDocumentCache;
import com.calralia.office.document.OXDocumentHelper;
import com.calralia.office.fields.DynamicFields;
import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.core.FilterExceptionToErrorCode;
import com.calralia.office.htmldoc.GenericHtmlDocumentBuilder;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.rest.operations.OperationTools;
import com.calralia.office.templatemgr.api.IResourceProvider;
import com.calralia.office.tools.common.MissingParameter;
import com.calralia.office.tools.doc.DocumentFormatHelper;
import com.calralia.office.tools.doc.DocumentType;
import com.calralia.office.tools.doc.FileDescriptor;
import com.calralia.office.tools.doc.PaperSize;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.error.ExceptionToErrorCode;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.office.tools.files.FolderHelper;
import com.calralia.office.tools.monitoring.CreateEvent;
import com.calralia.office.tools.monitoring.DocumentEvent;
import com.calralia.office.tools.monitoring.ErrorType;
import com.calralia.office.tools.monitoring.Statistics;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateDefaultDocumentAction extends DocumentRESTAction {
	final private static org.apache.commons.logging.Log LOG = Log.loggerFor(CreateDefaultDocumentAction.class);

	/**
	 * Shared across requests; read before the importer runs and written only by the
	 * default-document path, so later identical requests skip the import.
	 */
	final private EmptyDocumentCache defaultDocCache;

	/**
	 * Pairs the template path's JSON with the document type that perform reports in its monitoring
	 * event; that type stays NONE unless the template needed conversion.
	 */
	private class TemplateResult {
		public final JSONObject jsonResult;
		public final DocumentType eventDocumentType;

		public TemplateResult(JSONObject jsonResult, DocumentType eventDocumentType) {
			this.jsonResult = jsonResult;
			this.eventDocumentType = eventDocumentType;
		}
	}

	public CreateDefaultDocumentAction(ServiceLookup servicesDEPRECATED, EmptyDocumentCache defaultDocCache) {
		super(null);
		this.defaultDocCache = defaultDocCache;
	}

	@Override
	public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) {

		// All three stay at their initial values when request or session is null, so the method
		// then returns null without building a result.
		AJAXRequestResult requestResult = null;
		DocumentEvent docEvent = null;
		DocumentType eventDocumentType = DocumentType.NONE;

		if (null != request && null != session) {
			JSONObject jsonResult = null;
			ErrorCode errorCode = ErrorCode.NO_ERROR;
			try {
				// no file_id parameter, create default document
				String fileId = request.getParameter("file_id");
				// The event type is read from document_type only after impl_createDefaultDocument
				// returns, so if it throws, the error event carries NONE.
				if (null == fileId) {
					jsonResult = impl_createDefaultDocument(session, request);
					eventDocumentType = getDocumentType(request);
				} else {
					TemplateResult templateResult = impl_createDocumentOnTemplate(session, request);
					eventDocumentType = templateResult.eventDocumentType;
					jsonResult = templateResult.jsonResult;
				}
			} catch (Exception e) {
				// Starts from the generic code and refines it only for the two known exception
				// types. The error JSON replaces any partial result.
				errorCode = ErrorCode.GENERAL_UNKNOWN_ERROR;
				if (e instanceof OXException) {
					errorCode = ExceptionToErrorCode.map((OXException) e, errorCode, false);
				} else if (e instanceof FilterException) {
					errorCode = FilterExceptionToErrorCode.map((FilterException) e, errorCode);
				}
				LOG.error(errorCode.getDescription(), e);
				jsonResult = errorCode.getAsJSONResultObject();
			} finally {
				// The finally block runs after the catch, so errorCode here reflects thrown
				// exceptions only. Error codes that the impl methods write into jsonResult
				// themselves do not change it.
				docEvent = errorCode.isError() ? new DocumentEvent(eventDocumentType, ErrorType.CREATE) : new CreateEvent(eventDocumentType);
				requestResult = new AJAXRequestResult(jsonResult);
			}
		}
		Statistics.handleDocumentEvent(docEvent);
		return requestResult;
	}

	/**
	 * Maps document_type case-insensitively. A missing parameter gives NONE, and any value other
	 * than spreadsheet or presentation gives TEXT; for example, "Spreadsheet" gives SPREADSHEET
	 * and "foo" gives TEXT.
	 */
	DocumentType getDocumentType(AJAXRequestData request) {
		DocumentType result = DocumentType.NONE;
		if (null != request && null != request.getParameter("document_type")) {
			final String docTypeName = request.getParameter("document_type").toLowerCase();
			if (docTypeName.equals("spreadsheet")) {
				result = DocumentType.SPREADSHEET;
			} else if (docTypeName.equals("presentation")) {
				result = DocumentType.PRESENTATION;
			} else {
				result = DocumentType.TEXT;
			}
		}
		return result;
	}

	private JSONObject impl_createDefaultDocument(final ServerSession session, final AJAXRequestData request) throws Exception {
		JSONObject jsonResult = null;
		// A non-empty result names a missing parameter, and the method then returns an
		// arguments-error JSON instead of throwing.
		String missedReqParameter = MissingParameter.hasMissing(request, new String[] { "target_folder_id", "document_type", "target_filename" });
		if (StringUtils.isNotEmpty(missedReqParameter)) {
			jsonResult = ErrorCode.GENERAL_ARGUMENTS_ERROR.getAsJSONResultObject();
			return jsonResult;
		}
		InputStream inputStream = null;
		InputStream resourceInputStream = null;
		IResourceProvider resourceProvider = ServiceLookupRegistry.get().getService(IResourceProvider.class);
		final String docTypeName = request.getParameter("document_type").toLowerCase();
		final String initialSheetname = request.getParameter("initial_sheetname");
		final String initialFormats = request.getParameter("initial_formats");
		String htmlDoc = null;
		JSONObject documentOperations = null;
		// MimeType and DocType
		final OXDocumentHelper.OfficeDocumentTypeProperties docTypeProps = OXDocumentHelper.determineDefaultOfficeProperties(docTypeName);
		final DocumentFormatHelper.OfficeDocumentType officeDocumentType = docTypeProps.docType;
		final String module = docTypeProps.module;
		final String extensionType = docTypeProps.extension;
		final String mimeType = docTypeProps.mimeType;
		try {
			final User user = session.getUser();
			// The language code is the second cache key and selects the page size for text
			// documents.
			final String aUserLangCode = DocFileHelper.mapUserLanguageToLangCode(user.getPreferredLanguage());
			final IImporter importer = OXDocumentHelper.getImporter(null, officeDocumentType);
			// On a hit, HTML and operations come from the cache and the stream is rebuilt from the
			// cached bytes, so the new file gets the same content without running the importer.
			final EmptyDocData cacheData = defaultDocCache.getDocData(module, aUserLangCode);
			if (null != cacheData) {
				jsonResult = new JSONObject();
				jsonResult.put("error", ErrorCode.NO_ERROR.getAsJSON());
				jsonResult.put("htmlDoc", cacheData.getHtmlDocString());
				jsonResult.put("operations", cacheData.getOperations());
				inputStream = new ByteArrayInputStream(cacheData.getDocumentData());
				LOG.debug("RT connection: cache hit for document type: " + module + " data send from cache.");
			} else {
				LOG.debug("RT connection: cache miss for document type: " + module + " data must be retrieved from file.");
				// Without a resource provider, resourceInputStream stays null and is handed to the
				// importer as null.
				if (null != resourceProvider)
					resourceInputStream = resourceProvider.getResource(resourceProvider.getEntry(module, "template", "Default"));
				if (null != importer) {
					final DocumentProperties docProps = new DocumentProperties();
					docProps.put("DefaultTemplate", true);
					docProps.put("Creator", user.getDisplayName());
					docProps.put("UserLanguage", aUserLangCode);
					// Only text documents get explicit page dimensions, taken from the PaperSize
					// entry for the user's language.
					if (module.equalsIgnoreCase("text")) {
						docProps.put("PageSizeWidth", PaperSize.getPageSize(aUserLangCode).getWidth());
						docProps.put("PageSizeHeight", PaperSize.getPageSize(aUserLangCode).getHeight());
					}
					if(initialSheetname != null) {
					    docProps.put("InitialSheetName", initialSheetname);
					}
					if(initialFormats != null) {
                        docProps.put("InitialFormats", initialFormats);
					}
					inputStream = importer.getDefaultDocument(resourceInputStream, docProps);
				}
				// The importer may hand back the same stream it was given, so the resource stream
				// is closed here only when it differs; the finally block closes both streams,
				// also when the importer throws.
				if (resourceInputStream != inputStream)
					IOUtils.closeQuietly(resourceInputStream);
			}
			// Builds only the metadata for the new file in the default target folder; nothing is
			// written until createFileAndWriteStream.
			File file = getNewFile(request, USE_DEFAULT_TARGET_FOLDER_ID, mimeType, extensionType, null, false);
			// On a cache miss no JSON exists yet; it must exist before insertOptionalFields, which
			// receives it.
			if (null == jsonResult) {
				jsonResult = new JSONObject();
			}
			try {
				// insertOptionalFields may hand back a different stream. If it throws, inputStream
				// keeps its previous value, the failure is recorded under "error", and creation
				// continues.
				inputStream = DynamicFields.insertOptionalFields(inputStream, extensionType, request, jsonResult, session, null);
			} catch (Exception e) {
				LOG.debug("Handling optional fields is broken " + ErrorCode.GENERAL_ARGUMENTS_ERROR.getDescription(), e);
				try {
					jsonResult.put("error", ErrorCode.GENERAL_ARGUMENTS_ERROR.getAsJSONResultObject().get("error"));
				} catch (Exception je) {
					// nop, don't propagate the error
					LOG.debug("Couldn't create JSON object while creating new document from template");
				}
			}
			ErrorCode errorCode = ErrorCode.NO_ERROR;
			IDBasedFileAccess fileAccess = getFileAccess(session, request);
			// Operations are extracted only on a cache miss for text or presentation with a stream
			// present. Spreadsheets and cache hits take the else branch and write the stream
			// unchanged.
			if ((module.equalsIgnoreCase("text") || module.equalsIgnoreCase("presentation")) && (null == cacheData) && (null != inputStream)) {
				final OXDocumentHelper oxDocHelper = new OXDocumentHelper(null, session, inputStream, new ResourceManager());
				documentOperations = oxDocHelper.getOperations(session, importer);
				// The helper was given the stream, so the write must use the stream it hands back
				// rather than the original variable.
				inputStream = oxDocHelper.getInputStream();
				errorCode = FileHelper.createFileAndWriteStream(null, session, fileAccess, file, inputStream);
				if (!errorCode.isError()) {
					if (GenericHtmlDocumentBuilder.isFastLoadActive(module, session)) {
						htmlDoc = GenericHtmlDocumentBuilder.buildHtmlDocument(module, documentOperations, file, session);
						// The state number is set before caching, so cached operations carry it
						// and later cache hits return them unchanged.
						OperationTools.setOperationStateNumberToOperations(oxDocHelper.getUniqueDocumentId(), documentOperations);
						// The cache entry is keyed by module and user language code, so a later
						// request with the same pair hits the cache branch above without running
						// the importer.
						defaultDocCache.setDocData(module, aUserLangCode, new EmptyDocData(htmlDoc, documentOperations.getJSONArray("operations"), oxDocHelper.getDocumentBuffer()));
						jsonResult.put("htmlDoc", htmlDoc);
					} else {
						OperationTools.setOperationStateNumberToOperations(oxDocHelper.getUniqueDocumentId(), documentOperations);
					}
					// Set in both fast-load branches, so a successful miss always returns
					// operations, while htmlDoc is present only with fast load.
					jsonResult.put("operations", documentOperations.getJSONArray("operations"));
				}
			} else {
				errorCode = FileHelper.createFileAndWriteStream(null, session, fileAccess, file, inputStream);
				// On a cache hit, HTML and operations are set again after a successful write;
				// htmlDoc only when the cache entry holds one.
				if (!errorCode.isError() && (null != cacheData)) {
					if (null != cacheData.getHtmlDocString()) {
						jsonResult.put("htmlDoc", cacheData.getHtmlDocString());
					}
					jsonResult.put("operations", cacheData.getOperations());
				}
			}
			// Always overwrites "error" with the write result; the file descriptor is added only
			// when the write succeeded.
			jsonResult.put("error", errorCode.getAsJSON());
			if (!errorCode.isError()) {
				jsonResult.put("file", FileDescriptor.createJSONObject(file, null));
			}
		} catch (JSONException e) {
			throw e;
		} finally {
			// Runs on success and on any exception, closing whichever streams are still open; the
			// default branch may already have closed the resource stream.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(resourceInputStream);
		}
		return jsonResult;
	}

	private TemplateResult impl_createDocumentOnTemplate(final ServerSession session, final AJAXRequestData request) throws Exception {
		TemplateResult result = null;
		DocumentType eventDocumentType = DocumentType.NONE;
		// Both parameters are required here, while target_filename and document_type are not.
		String missedReqParameter = MissingParameter.hasMissing(request, new String[] { "file_id", "target_folder_id" });
		if (StringUtils.isNotEmpty(missedReqParameter)) {
			result = new TemplateResult(ErrorCode.GENERAL_ARGUMENTS_ERROR.getAsJSONResultObject(), eventDocumentType);
			return result;
		}
		final String fileId = request.getParameter("file_id");
		final String versionStr = request.getParameter("version");
		// parseBoolean yields false for null or any value other than "true" in any case, so
		// as_template defaults to off.
		final boolean asTemplate = Boolean.parseBoolean(request.getParameter("as_template"));
		String targetFolderId = request.getParameter("target_folder_id");

		final String templateAccessId = fileId;
		// A missing version becomes empty and is then replaced by CURRENT_VERSION, so the latest
		// version is read.
		String version = (null != versionStr) ? versionStr : "";

		InputStream inputStm = null;
		Map<String, String> conversionFormat = null;
		
		if(version.length()==0) { 
		    // get the current version, if no version was given
		    version = FileStorageFileAccess.CURRENT_VERSION;
		}
		final IDBasedFileAccessFactory fileFactory = ServiceLookupRegistry.get().getService(IDBasedFileAccessFactory.class);
		final IDBasedFolderAccessFactory folderFactory = ServiceLookupRegistry.get().getService(IDBasedFolderAccessFactory.class);
		IDBasedFileAccess templateFileAccess;
		// With encrypted_file set, metadata and content are read through the "Decrypt" access;
		// both reads below use the same access.
		if (Boolean.parseBoolean(request.getParameter("encrypted_file"))) {
			templateFileAccess = getFileAccess(session, request, "Decrypt");
		} else {
			templateFileAccess = fileFactory.createAccess(session);
		}

		final File templateFile = templateFileAccess.getFileMetadata(templateAccessId, version);
		final String templateFileName = templateFile.getFileName();
		String extensionType = FileHelper.getExtension(templateFileName, true);
		String mimeType = templateFile.getFileMIMEType();
		// A non-null map means the template's MIME type and extension call for conversion, and its
		// entries give the filter, target type and document type. A null map means the raw content
		// is copied.
		conversionFormat = DocumentFormatHelper.getConversionFormatInfo(mimeType, extensionType);
		boolean binaryConverted = false;
		if (conversionFormat != null) {
			IDocumentConverter documentConverter = ServiceLookupRegistry.get().getService(IDocumentConverter.class);
			if (null != documentConverter) {
				final InputStream documentInputStm = templateFileAccess.getDocument(templateAccessId, version);
				if (null != documentInputStm) {
					// The converter gets the source stream, the filter short name and, if known,
					// the original file name; resultProperties is not read after the call.
					final HashMap<String, Object> jobProperties = new HashMap<String, Object>(4);
					final HashMap<String, Object> resultProperties = new HashMap<String, Object>(8);
					String filterShortName = conversionFormat.get("FilterShortName");
					String convertedExtensionType = conversionFormat.get("InputType");
					jobProperties.put("InputStream", documentInputStm);
					jobProperties.put("FilterShortName", filterShortName);
					if (null != templateFileName) {
						jobProperties.put("info_Filename", templateFileName);
					}
					// If the converter returns null, inputStm stays null and the check below reports a
					// conversion failure.
					try {
						inputStm = documentConverter.convert(filterShortName, jobProperties, resultProperties);
					} finally {
						// The source stream is closed whether convert returns or throws; the
						// converted stream in inputStm is closed at the end of the method.
						IOUtils.closeQuietly(documentInputStm);
					}
					if (null != inputStm) {
						binaryConverted = true;
					}
					// The MIME type and extension switch to the converted format even when convert
					// returned null. With as_template, the template variant replaces them when
					// DocumentFormatHelper knows one.
					mimeType = conversionFormat.get("MimeType");
					extensionType = conversionFormat.get("InputType");
					if (asTemplate) {
						HashMap<String, String> templateFormatInfo = DocumentFormatHelper.getTemplateFormatInfoForDocument(mimeType, convertedExtensionType);
						if (null != templateFormatInfo) {
							mimeType = templateFormatInfo.get("MimeType");
							extensionType = templateFormatInfo.get("InputType");
						}
					}
				}
			}
			// Enum.valueOf throws for a null or unknown name, and perform then reports it as a
			// general unknown error.
			eventDocumentType = DocumentType.valueOf(conversionFormat.get("DocumentType"));
		} else {
			inputStm = templateFileAccess.getDocument(templateAccessId, version);
		}
		IDBasedFolderAccess folderAccess = folderFactory.createAccess(session);
		// Both write and create rights are needed; lacking either, the file goes to the user's
		// documents folder instead of the requested one.
		boolean canWriteToFolder = FolderHelper.folderHasWriteAccess(folderAccess, targetFolderId);
		boolean canCreateFilesInFolder = FolderHelper.folderHasCreateAccess(folderAccess, targetFolderId);
		if (!canWriteToFolder || !canCreateFilesInFolder) {
			// user has no write or create access to the target folder, use user documents folder instead
			targetFolderId = DocFileHelper.getUserDocumentsFolderId(session, null);
		}
		// binaryConverted tells getNewFile whether the content was produced by conversion; it is
		// false when convert returned null.
		File file = getNewFile(request, targetFolderId, mimeType, extensionType, templateFile, binaryConverted);
		ErrorCode errorCode = ErrorCode.NO_ERROR;
		JSONObject jsonResult = new JSONObject();
		try {
			if (null != inputStm) {
				IDBasedFileAccess fileAcces = getFileAccess(session, request);
				errorCode = FileHelper.createFileAndWriteStream(null, session, fileAcces, file, inputStm);
				if (!errorCode.isError()) {
					jsonResult.put("file", FileDescriptor.createJSONObject(file, null));
				}
			} else {
				// A null stream yields a conversion error when conversion was attempted and a
				// template-read error when fileId is set; the default-template code remains only
				// when neither holds.
				errorCode = ErrorCode.CREATEDOCUMENT_CANNOT_READ_DEFAULTTEMPLATEFILE_ERROR;
				if (null != conversionFormat) {
					errorCode = ErrorCode.CREATEDOCUMENT_CONVERSION_FAILED_ERROR;
				} else if (null != fileId) {
					errorCode = ErrorCode.CREATEDOCUMENT_CANNOT_READ_TEMPLATEFILE_ERROR;
				}
				LOG.warn(errorCode.getDescription());
			}
			jsonResult.put("error", errorCode.getAsJSON());

			result = new TemplateResult(jsonResult, eventDocumentType);
		} catch (JSONException e) {
			jsonResult = null;
		} finally {
			// Closes the converted or raw template stream after the write attempt, also when
			// writing or building JSON throws.
			IOUtils.closeQuietly(inputStm);
		}
		return result;
	}
}
