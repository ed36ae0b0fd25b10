/*
 * Spring-registered service that gives the base AJAX action factory, typed to
 * EmergencyLeaveAction, the module id it works under.
 */
package com.calralia.office.rt2.rest;

import com.calralia.office.tools.service.http.BaseAjaxActionServiceFactory;

import org.springframework.stereotype.Service;

@Service
public class RT2RESTActionFactory extends BaseAjaxActionServiceFactory<EmergencyLeaveAction> {

    /**
     * Returned unchanged by getAjaxModuleId, so the base factory always sees this one fixed id.
     */
    private static final String AJAX_MODULE_ID = "rt2";

    @Override
    protected String getAjaxModuleId() {
        return AJAX_MODULE_ID;
    }
}
