// Stand-in for the middleware host program: its CapabilityService, granting each user the capabilities its settings name (host.user.<name>.capabilities, comma separated).
package com.calralia.host;

import java.util.ArrayList;
import java.util.List;

import com.calralia.capabilities.CapabilityService;
import com.calralia.capabilities.CapabilitySet;
import com.calralia.config.ConfigurationService;
import com.calralia.exception.OXException;
import com.calralia.session.Session;

public class HostCapabilityService implements CapabilityService {

    private final ConfigurationService config;

    public HostCapabilityService(ConfigurationService config) {
        this.config = config;
    }

    @Override
    public CapabilitySet getCapabilities(Session session) throws OXException {
        if (null == session) {
            throw new OXException("No session to look up capabilities for");
        }
        List<String> capabilities = new ArrayList<>();
        for (String capability : config.getProperty("host.user." + session.getLogin() + ".capabilities", "").split(",")) {
            if (!capability.trim().isEmpty()) {
                capabilities.add(capability.trim());
            }
        }
        return new CapabilitySet(capabilities);
    }
}
