package com.calralia.office.rt2.core.config;

import com.calralia.config.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The rt2 settings of the server.
 */
@Service
public class RT2ConfigService {

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Whether clients of the document type ("text", "spreadsheet", "presentation") edit with
     * operational transformation: io.ox/office//module/<type>/otEnabled, false by default.
     */
    public boolean isOTEnabled(String docType) {
        return configurationService.getBoolProperty("io.ox/office//module/" + docType + "/otEnabled", false);
    }
}
