/*
 * Starts this bundle through the base activator, which is built with this bundle's identificator.
 * After the base start has run, any service it holds that is a CustomPortableFactory is also
 * published to OSGi.
 */
package com.calralia.office.hazelcast.serialization.osgi;

import com.calralia.exception.OXException;
import com.calralia.hazelcast.serialization.CustomPortableFactory;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class OfficeHazelcastSerializationBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public OfficeHazelcastSerializationBundleContextAndActivator() {

        super(new OfficeHazelcastSerializationBundleContextIdentificator());
    }

    @Override
    public void start() throws OXException {

        super.start();

        // register all CustomPortableFactory services as osgi services as well
        services.forEach(s -> {

                    // Services of other types are skipped; matches are registered under the
                    // CustomPortableFactory interface so OSGi lookups by that type find them.
                    if (s instanceof CustomPortableFactory)
                        registerServiceToOsgi(s, CustomPortableFactory.class);
                }

        );
    }
}
