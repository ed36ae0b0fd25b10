package com.calralia.office.rt2.hazelcast.osgi;

import com.calralia.exception.OXException;
import com.calralia.hazelcast.serialization.CustomPortableFactory;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

/**
 * Starts the bundle context named by RT2HazelcastBundleContextIdentificator, then publishes each
 * collected service that is a CustomPortableFactory to OSGi under that interface.
 */
public class RT2HazelcastBundleContextAndActivator extends OsgiBundleContextAndActivator {

	public RT2HazelcastBundleContextAndActivator() {
	    super(new RT2HazelcastBundleContextIdentificator());
	}

	@Override
	public void start() throws OXException {
		super.start();
		// Services of any other type are skipped here.
		services.forEach(s -> {
			if (s instanceof CustomPortableFactory) {
				registerServiceToOsgi(s, CustomPortableFactory.class);
			}
		});
	}
}
