/*
 * Creates configuration helpers bound to a session, a JSlob id and a write mode; the annotation
 * names the implementing class.
 */
package com.calralia.office.tools.service.config;

import com.calralia.office.tools.annotation.ConcreteService;
import com.calralia.office.tools.service.config.impl.UserConfigurationHelperFactoryImpl;
import com.calralia.session.Session;

@ConcreteService(clazz = UserConfigurationHelperFactoryImpl.class)
public interface UserConfigurationFactory {
    UserConfigurationHelper create(final Session session, final String rootPath, final UserConfigurationHelper.Mode mode);
}
