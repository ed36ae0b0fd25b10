package com.calralia.office.tools.service.http;

import com.calralia.ajax.requesthandler.AJAXActionService;
import com.calralia.ajax.requesthandler.AJAXActionServiceFactory;
import com.calralia.office.tools.annotation.RegisteredService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The AJAX module of a bundle context: its actions are the context's beans of type T, each named
 * after its class without "Action", in lower case (EmergencyLeaveAction: "emergencyleave"). The
 * bundle's activator registers it with the host under the module id.
 */
@RegisteredService
public abstract class BaseAjaxActionServiceFactory<T extends AJAXActionService> implements AJAXActionServiceFactory {

    private final Map<String, T> actions = new HashMap<>();

    protected abstract String getAjaxModuleId();

    /**
     * The module id the host dispatches to this factory.
     */
    public final String getModule() {
        return getAjaxModuleId();
    }

    @Autowired
    private void setActions(List<T> actionBeans) {
        for (T action : actionBeans) {
            actions.put(StringUtils.removeEnd(action.getClass().getSimpleName(), "Action").toLowerCase(Locale.ROOT), action);
        }
    }

    @Override
    public AJAXActionService createActionService(String action) {
        return actions.get(action);
    }

    @Override
    public Collection<? extends AJAXActionService> getSupportedServices() {
        return Collections.unmodifiableCollection(actions.values());
    }
}
