/*
 * Publishes the office service's usage figures as read-only JMX attributes under a single object
 * name. Every getter forwards straight to the injected Statistics instance and returns its value
 * at that moment, so this class stores and computes nothing itself. Most attributes differ only in
 * the DocumentType and the second enum constant they pass, so the pairing of each attribute name
 * with its arguments is the whole contract kept here. Several families follow one shape, where the
 * Total attribute passes null in place of a type or subtype and the others pass one constant each.
 */
package com.calralia.office.monitoring;

import com.calralia.office.monitoring.api.IMonitoring;
import com.calralia.office.tools.doc.DocumentType;
import com.calralia.office.tools.monitoring.CloseType;
import com.calralia.office.tools.monitoring.OpenType;
import com.calralia.office.tools.monitoring.OperationsType;
import com.calralia.office.tools.monitoring.SaveType;
import com.calralia.office.tools.monitoring.Statistics;
import com.udojava.jmx.wrapper.JMXBean;
import com.udojava.jmx.wrapper.JMXBeanAttribute;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Service;

@JMXBean
@ManagedResource(objectName = OfficeMonitoring.DOMAIN + ":name=OfficeMonitoring")
@Service
public class OfficeMonitoring implements IMonitoring {

	/**
	 * Forms the JMX domain of the object name below, giving
	 * "com.calralia.office:name=OfficeMonitoring". Changing it moves the bean to a different
	 * object name for every client.
	 */
	public static final String DOMAIN = "com.calralia.office";

    /**
     * Field injection leaves m_statistics null until Spring wires the bean. An instance created
     * with new outside the container would throw NullPointerException from every getter, because
     * each dereferences the field without a check.
     */
    @Autowired
    private Statistics m_statistics;

	/**
	 * The exposed attribute name comes from the annotation's name string, not from the Java method
	 * name, and clients address attributes by that string. Renaming only the method leaves what
	 * they see unchanged, while editing the string changes what they must ask for. This is the
	 * only getter that returns a String; all the others return long.
	 */
	@JMXBeanAttribute(name = "AdvisoryLockInfo_Mode")
	public String getAdvisoryLockInfo_Mode(){
		return m_statistics.getAdvisoryLockInfoMode();
	}

    /**
     * The Total variant passes null instead of a DocumentType, and Statistics decides what null
     * yields. The three getters that follow pass TEXT, SPREADSHEET and PRESENTATION.
     */
    @JMXBeanAttribute(name = "DocumentsCreated_Total")
    public long getDocumentsCreated_Total(){
    	return m_statistics.getDocumentsCreated(null);
    }

    @JMXBeanAttribute(name = "DocumentsCreated_Text")
    public long getDocumentsCreated_Text(){
    	return m_statistics.getDocumentsCreated(DocumentType.TEXT);
    }

    @JMXBeanAttribute(name = "DocumentsCreated_Spreadsheet")
    public long getDocumentsCreated_Spreadsheet(){
    	return m_statistics.getDocumentsCreated(DocumentType.SPREADSHEET);
    }

    @JMXBeanAttribute(name = "DocumentsCreated_Presentation")
    public long getDocumentsCreated_Presentation(){
    	return m_statistics.getDocumentsCreated(DocumentType.PRESENTATION);
    }

    /**
     * Median size follows the same null-for-Total pattern as the creation counts. The unit of the
     * returned long is whatever Statistics uses, because nothing here converts it.
     */
    @JMXBeanAttribute(name = "DocumentsSizeMedian_Total")
    public long getDocumentsSizeMedian_Total(){
    	return m_statistics.getDocumentsSizeMedian(null);
    }

    @JMXBeanAttribute(name = "DocumentsSizeMedian_Text")
    public long getDocumentsSizeMedian_Text(){
    	return m_statistics.getDocumentsSizeMedian(DocumentType.TEXT);
    }

    @JMXBeanAttribute(name = "DocumentsSizeMedian_Spreadsheet")
    public long getDocumentsSizeMedian_Spreadsheet(){
    	return m_statistics.getDocumentsSizeMedian(DocumentType.SPREADSHEET);
    }

    @JMXBeanAttribute(name = "DocumentsSizeMedian_Presentation")
    public long getDocumentsSizeMedian_Presentation(){
    	return m_statistics.getDocumentsSizeMedian(DocumentType.PRESENTATION);
    }

    /**
     * The restore-document figures take no type argument. There are separate created, removed and
     * current counts, then restore outcomes split into success and failure, each backed by its own
     * Statistics getter.
     */
    @JMXBeanAttribute(name = "RestoreDocsCreated_Total")
    public long getRestoreDocsCreated_Total(){
    	return m_statistics.getRestoreDocCreated();
    }

    @JMXBeanAttribute(name = "RestoreDocsRemoved_Total")
    public long getRestoreDocsRemoved_Total(){
    	return m_statistics.getRestoreDocRemoved();
    }

    @JMXBeanAttribute(name = "RestoreDocs_Current")
    public long getRestoreDocs_Current(){
    	return m_statistics.getRestoreDocCurrent();
    }

    @JMXBeanAttribute(name = "RestoreDocsRestored_Success")
    public long getRestoreDocsRestored_Success(){
    	return m_statistics.getRestoreDocRestoredSuccess();
    }

    @JMXBeanAttribute(name = "RestoreDocsRestored_Failure")
    public long getRestoreDocsRestored_Failure(){
    	return m_statistics.getRestoreDocRestoredFailure();
    }

	/**
	 * Opened counts take a DocumentType and an OpenType. The Total attribute passes null as the
	 * OpenType, and each format attribute passes exactly one constant.
	 */
	@JMXBeanAttribute(name = "DocumentsOpened_Text_Total")
	public long getDocumentsOpened_Text_Total(){
		return m_statistics.getDocumentsOpened(DocumentType.TEXT, null);
	}

	/**
	 * The OOXML attribute reads OpenType.MSX. This mapping from name to constant lives only in
	 * this line, so it has to be carried over if either side is renamed.
	 */
	@JMXBeanAttribute(name = "DocumentsOpened_Text_OOXML")
	public long getDocumentsOpened_Text_OOXML(){
		return m_statistics.getDocumentsOpened(DocumentType.TEXT, OpenType.MSX);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Text_Binary")
	public long getDocumentsOpened_Text_Binary(){
		return m_statistics.getDocumentsOpened(DocumentType.TEXT, OpenType.BINARY);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Text_ODF")
	public long getDocumentsOpened_Text_ODF(){
		return m_statistics.getDocumentsOpened(DocumentType.TEXT, OpenType.ODF);
	}

	/**
	 * The closed Total attribute is read with CloseType.CLOSE, not null as the opened and saved
	 * totals are. Its value is therefore exactly what Statistics records under CLOSE, and the
	 * Timeout attribute below reads CloseType.TIMEOUT.
	 */
	@JMXBeanAttribute(name = "DocumentsClosed_Text_Total")
	public long getDocumentsClosed_Text_Total(){
		return m_statistics.getDocumentsClosed(DocumentType.TEXT, CloseType.CLOSE);
	}

	@JMXBeanAttribute(name = "DocumentsClosed_Text_Timeout")
	public long getDocumentsClosed_Text_Timeout(){
		return m_statistics.getDocumentsClosed(DocumentType.TEXT, CloseType.TIMEOUT);
	}

	/**
	 * Saved counts use SaveType. Total passes null, while the Close, 100ops and 15mins attributes
	 * pass CLOSE, OPS_100 and OPS_15MINS.
	 */
	@JMXBeanAttribute(name = "DocumentsSaved_Text_Total")
	public long getDocumentsSaved_Text_Total(){
		return m_statistics.getDocumentsSaved(DocumentType.TEXT, null);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Text_Close")
	public long getDocumentsSaved_Text_Close(){
		return m_statistics.getDocumentsSaved(DocumentType.TEXT, SaveType.CLOSE);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Text_100ops")
	public long getDocumentsSaved_Text_100ops(){
		return m_statistics.getDocumentsSaved(DocumentType.TEXT, SaveType.OPS_100);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Text_15mins")
	public long getDocumentsSaved_Text_15mins(){
		return m_statistics.getDocumentsSaved(DocumentType.TEXT, SaveType.OPS_15MINS);
	}

	/**
	 * Operation counts pair the document type with OperationsType INCOMING or DISTRIBUTED. Neither
	 * of these pairs has a combined Total attribute.
	 */
	@JMXBeanAttribute(name = "DocumentsOperations_Text_Incoming")
	public long getDocumentsOperations_Text_Incoming(){
		return m_statistics.getDocumentsOperations(DocumentType.TEXT, OperationsType.INCOMING);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Text_Distributed")
	public long getDocumentsOperations_Text_Distributed(){
		return m_statistics.getDocumentsOperations(DocumentType.TEXT, OperationsType.DISTRIBUTED);
	}

	/**
	 * The spreadsheet block repeats the text block's twelve attributes with
	 * DocumentType.SPREADSHEET and the same second arguments. Keep the three per-type blocks in
	 * step when adding or renaming an attribute, so that each document type exposes the same set.
	 */
	@JMXBeanAttribute(name = "DocumentsOpened_Spreadsheet_Total")
	public long getDocumentsOpened_Spreadsheet_Total(){
		return m_statistics.getDocumentsOpened(DocumentType.SPREADSHEET, null);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Spreadsheet_OOXML")
	public long getDocumentsOpened_Spreadsheet_OOXML(){
		return m_statistics.getDocumentsOpened(DocumentType.SPREADSHEET, OpenType.MSX);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Spreadsheet_Binary")
	public long getDocumentsOpened_Spreadsheet_Binary(){
		return m_statistics.getDocumentsOpened(DocumentType.SPREADSHEET, OpenType.BINARY);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Spreadsheet_ODF")
	public long getDocumentsOpened_Spreadsheet_ODF(){
		return m_statistics.getDocumentsOpened(DocumentType.SPREADSHEET, OpenType.ODF);
	}

	@JMXBeanAttribute(name = "DocumentsClosed_Spreadsheet_Total")
	public long getDocumentsClosed_Spreadsheet_Total(){
		return m_statistics.getDocumentsClosed(DocumentType.SPREADSHEET, CloseType.CLOSE);
	}

	@JMXBeanAttribute(name = "DocumentsClosed_Spreadsheet_Timeout")
	public long getDocumentsClosed_Spreadsheet_Timeout(){
		return m_statistics.getDocumentsClosed(DocumentType.SPREADSHEET, CloseType.TIMEOUT);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Spreadsheet_Total")
	public long getDocumentsSaved_Spreadsheet_Total(){
		return m_statistics.getDocumentsSaved(DocumentType.SPREADSHEET, null);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Spreadsheet_Close")
	public long getDocumentsSaved_Spreadsheet_Close(){
		return m_statistics.getDocumentsSaved(DocumentType.SPREADSHEET, SaveType.CLOSE);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Spreadsheet_100ops")
	public long getDocumentsSaved_Spreadsheet_100ops(){
		return m_statistics.getDocumentsSaved(DocumentType.SPREADSHEET, SaveType.OPS_100);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Spreadsheet_15mins")
	public long getDocumentsSaved_Spreadsheet_15mins(){
		return m_statistics.getDocumentsSaved(DocumentType.SPREADSHEET, SaveType.OPS_15MINS);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Spreadsheet_Incoming")
	public long getDocumentsOperations_Spreadsheet_Incoming(){
		return m_statistics.getDocumentsOperations(DocumentType.SPREADSHEET, OperationsType.INCOMING);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Spreadsheet_Distributed")
	public long getDocumentsOperations_Spreadsheet_Distributed(){
		return m_statistics.getDocumentsOperations(DocumentType.SPREADSHEET, OperationsType.DISTRIBUTED);
	}

	/**
	 * The presentation block mirrors the text and spreadsheet blocks with
	 * DocumentType.PRESENTATION. These are separate from the presenter attributes further down,
	 * which read other Statistics getters.
	 */
	@JMXBeanAttribute(name = "DocumentsOpened_Presentation_Total")
	public long getDocumentsOpened_Presentation_Total(){
		return m_statistics.getDocumentsOpened(DocumentType.PRESENTATION, null);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Presentation_OOXML")
	public long getDocumentsOpened_Presentation_OOXML(){
		return m_statistics.getDocumentsOpened(DocumentType.PRESENTATION, OpenType.MSX);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Presentation_Binary")
	public long getDocumentsOpened_Presentation_Binary(){
		return m_statistics.getDocumentsOpened(DocumentType.PRESENTATION, OpenType.BINARY);
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Presentation_ODF")
	public long getDocumentsOpened_Presentation_ODF(){
		return m_statistics.getDocumentsOpened(DocumentType.PRESENTATION, OpenType.ODF);
	}

	@JMXBeanAttribute(name = "DocumentsClosed_Presentation_Total")
	public long getDocumentsClosed_Presentation_Total(){
		return m_statistics.getDocumentsClosed(DocumentType.PRESENTATION, CloseType.CLOSE);
	}

	@JMXBeanAttribute(name = "DocumentsClosed_Presentation_Timeout")
	public long getDocumentsClosed_Presentation_Timeout(){
		return m_statistics.getDocumentsClosed(DocumentType.PRESENTATION, CloseType.TIMEOUT);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Presentation_Total")
	public long getDocumentsSaved_Presentation_Total(){
		return m_statistics.getDocumentsSaved(DocumentType.PRESENTATION, null);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Presentation_Close")
	public long getDocumentsSaved_Presentation_Close(){
		return m_statistics.getDocumentsSaved(DocumentType.PRESENTATION, SaveType.CLOSE);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Presentation_100ops")
	public long getDocumentsSaved_Presentation_100ops(){
		return m_statistics.getDocumentsSaved(DocumentType.PRESENTATION, SaveType.OPS_100);
	}

	@JMXBeanAttribute(name = "DocumentsSaved_Presentation_15mins")
	public long getDocumentsSaved_Presentation_15mins(){
		return m_statistics.getDocumentsSaved(DocumentType.PRESENTATION, SaveType.OPS_15MINS);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Presentation_Incoming")
	public long getDocumentsOperations_Presentation_Incoming(){
		return m_statistics.getDocumentsOperations(DocumentType.PRESENTATION, OperationsType.INCOMING);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Presentation_Distributed")
	public long getDocumentsOperations_Presentation_Distributed(){
		return m_statistics.getDocumentsOperations(DocumentType.PRESENTATION, OperationsType.DISTRIBUTED);
	}

	/**
	 * The presenter figures call dedicated Statistics getters that take no enum arguments, so
	 * their Total and Timeout variants do not go through CloseType or OpenType. The
	 * remote-presenter start count is the only Started attribute.
	 */
	@JMXBeanAttribute(name = "DocumentsStarted_RemotePresenter_Total")
	public long getDocumentsStarted_RemotePresenter_Total() {
		return m_statistics.getDocumentsStarted_RemotePresenterTotal();
	}

	@JMXBeanAttribute(name = "DocumentsOpened_Presenter_Total")
	public long getDocumentsOpened_Presenter_Total() {
		return m_statistics.getDocumentsOpenedPresenterTotal();
	}

	@JMXBeanAttribute(name = "DocumentsClosed_Presenter_Total")
	public long getDocumentsClosed_Presenter_Total() {
		return m_statistics.getDocumentsClosedPresenterTotal();
	}

	@JMXBeanAttribute(name = "DocumentsClosed_Presenter_Timeout")
	public long getDocumentsClosed_Presenter_Timeout() {
		return m_statistics.getDocumentsClosedPresenterTimeout();
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Presenter_Incoming")
	public long getDocumentsOperations_Presenter_Incoming() {
		return m_statistics.getDocumentsOperationsPresenterIncoming();
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Presenter_Distributed")
	public long getDocumentsOperations_Presenter_Distributed() {
		return m_statistics.getDocumentsOperationsPresenterDistributed();
	}

	/**
	 * The two restore-message attributes are named as last-cycle figures. Whether Statistics
	 * resets them each cycle or keeps them running is decided there, not here.
	 */
	@JMXBeanAttribute(name = "RestoreDocsOpsMsgs_StoredLastCycle")
	public long getRestoreDocsOpsMsgs_StoredLastCycle(){
		return m_statistics.getRestoreDocOpsMsgStored();
	}

	/**
	 * The time is returned as a raw long, with no unit conversion in this class.
	 */
	@JMXBeanAttribute(name = "RestoreDocsOpsMsgs_StoreTimeNeededLastCycle")
	public long getRestoreDocsOpsMsgs_StoreTimeNeededLastCycle(){
		return m_statistics.getRestoreDocOpsMsgStoredTime();
	}

	/**
	 * The background-save measurements cover the documents saved and the time needed in the last
	 * cycle, plus an average per document. Each is read independently, so a JMX client reading all
	 * three can see values taken at slightly different moments.
	 */
	@JMXBeanAttribute(name = "BackgroundSave_SavedLastCycle")
	public long getBackgroundSave_SavedLastCycle(){
		return m_statistics.getBackgroundSaveLastCycleDocCount();
	}

	@JMXBeanAttribute(name = "BackgroundSave_TimeNeededLastCycle")
	public long getBackgroundSave_TimeNeededLastCycle(){
		return m_statistics.getBackgroundSaveLastCycleTime();
	}

	/**
	 * The average comes directly from Statistics and is not derived here from the two attributes
	 * above.
	 */
	@JMXBeanAttribute(name = "BackgroundSave_AverageTimePerDoc")
	public long getBackgroundSave_AverageTimePerDoc(){
		return m_statistics.getBackgroundSaveAverageTimePerDoc();
	}

	/**
	 * The Setting attributes expose configuration values through the same long getters, so JMX
	 * shows settings next to measurements. They are read-only because this class defines no
	 * setters.
	 */
	@JMXBeanAttribute(name = "BackgroundSave_Setting_MaxTimeForSave")
	public long getBackgroundSave_Setting_MaxTimeForSave(){
		return m_statistics.getBackgroundSaveMaxTimeForSave();
	}

	@JMXBeanAttribute(name = "BackgroundSave_Setting_MinTimeForFasterSave")
	public long getBackgroundSave_Setting_MinTimeForFasterSave(){
		return m_statistics.getBackgroundSaveMinTimeFasterSave();
	}

	/**
	 * The message thresholds for a faster save are split by document type through three separate
	 * Statistics getters, not through a DocumentType argument. A new document type would need both
	 * a new getter here and a new one in Statistics.
	 */
	@JMXBeanAttribute(name = "BackgroundSave_Setting_MinNumOfMessagesForSave_Text")
	public long getBackgroundSave_Setting_MinNumOfMessagesForSave_Text(){
		return m_statistics.getBackgroundSaveMinNumOfMsgForFasterSaveText();
	}

	@JMXBeanAttribute(name = "BackgroundSave_Setting_MinNumOfMessagesForSave_Spreadsheet")
	public long getBackgroundSave_Setting_MinNumOfMessagesForSave_Spreadsheet(){
		return m_statistics.getBackgroundSaveMinNumOfMsgForFasterSaveSpreadsheet();
	}

	@JMXBeanAttribute(name = "BackgroundSave_Setting_MinNumOfMessagesForSave_Presentation")
	public long getBackgroundSave_Setting_MinNumOfMessagesForSave_Presentation(){
		return m_statistics.getBackgroundSaveMinNumOfMsgForFasterSavePresentation();
	}

	/**
	 * The managed-file figures for restore documents give the files removed in the last cycle,
	 * those still queued for removal, the runtime of the last cycle and the current count. None of
	 * them takes an argument.
	 */
	@JMXBeanAttribute(name = "RestoreDocsManagedFiles_RemovedLastCycle")
	public long getRestoreDocsManagedFiles_RemovedLastCycle(){
		return m_statistics.getRestoreDocManagedFilesRemovedLastCycle();
	}

	@JMXBeanAttribute(name = "RestoreDocsManagedFiles_InRemoveQueue")
	public long getRestoreDocsManagedFiles_InRemoveQueue(){
		return m_statistics.getRestoreDocManagedFilesInRemoveQueue();
	}

	@JMXBeanAttribute(name = "RestoreDocsManagedFiles_RuntimeLastCycle")
	public long getRestoreDocsManagedFiles_RuntimeLastCycle(){
		return m_statistics.getRestoreDocManagedFilesRuntimeLastCycle();
	}

	@JMXBeanAttribute(name = "RestoreDocsManagedFiles_Current")
	public long getRestoreDocsManagedFiles_Current(){
		return m_statistics.getRestoreDocManagedFilesCurrent();
	}

	/**
	 * The server-transformation counts return to the DocumentType-argument pattern, with null for
	 * the Total attribute. The same four-way split of Total, Text, Spreadsheet and Presentation
	 * repeats for unresolvable transformations and for unresolvable-transformation reloads.
	 */
	@JMXBeanAttribute(name = "DocumentsOperations_Total_ServerTransformed")
	public long getDocumentsOperations_Total_ServerTransformed(){
		return m_statistics.getTransformationCount(null);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Text_ServerTransformed")
	public long getDocumentsOperations_Text_ServerTransformed(){
		return m_statistics.getTransformationCount(DocumentType.TEXT);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Spreadsheet_ServerTransformed")
	public long getDocumentsOperations_Spreadsheet_ServerTransformed(){
		return m_statistics.getTransformationCount(DocumentType.SPREADSHEET);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Presentation_ServerTransformed")
	public long getDocumentsOperations_Presentation_ServerTransformed(){
		return m_statistics.getTransformationCount(DocumentType.PRESENTATION);
	}

	/**
	 * The attribute names here begin with DocumentsOperations while the Statistics getter is named
	 * differently. The annotation string, not the getter name, is what JMX clients query.
	 */
	@JMXBeanAttribute(name = "DocumentsOperations_Total_UnresolvableTransformations")
	public long getDocumentsOperations_Total_UnresolvableTransformations(){
		return m_statistics.getUnresolvableTransformations(null);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Text_UnresolvableTransformations")
	public long getDocumentsOperations_Text_UnresolvableTransformations(){
		return m_statistics.getUnresolvableTransformations(DocumentType.TEXT);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Spreadsheet_UnresolvableTransformations")
	public long getDocumentsOperations_Spreadsheet_UnresolvableTransformations(){
		return m_statistics.getUnresolvableTransformations(DocumentType.SPREADSHEET);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Presentation_UnresolvableTransformations")
	public long getDocumentsOperations_Presentation_UnresolvableTransformations(){
		return m_statistics.getUnresolvableTransformations(DocumentType.PRESENTATION);
	}

	/**
	 * The reload counts follow the same argument pattern as the two families above. Statistics
	 * alone decides what null and each DocumentType count, so any change to that meaning shows up
	 * in every Total attribute in this class.
	 */
	@JMXBeanAttribute(name = "DocumentsOperations_Total_UnresolvableTransformationReloads")
	public long getDocumentsOperations_Total_UnresolvableTransformationReloads(){
		return m_statistics.getUnresolvableTransformationReloads(null);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Text_UnresolvableTransformationReloads")
	public long getDocumentsOperations_Text_UnresolvableTransformationReloads(){
		return m_statistics.getUnresolvableTransformationReloads(DocumentType.TEXT);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Spreadsheet_UnresolvableTransformationReloads")
	public long getDocumentsOperations_Spreadsheet_UnresolvableTransformationReloads(){
		return m_statistics.getUnresolvableTransformationReloads(DocumentType.SPREADSHEET);
	}

	@JMXBeanAttribute(name = "DocumentsOperations_Presentation_UnresolvableTransformationReloads")
	public long getDocumentsOperations_Presentation_UnresolvableTransformationReloads(){
		return m_statistics.getUnresolvableTransformationReloads(DocumentType.PRESENTATION);
	}
}
