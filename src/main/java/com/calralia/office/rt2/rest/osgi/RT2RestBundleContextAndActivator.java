/*
 * Starts the bundle by running the inherited start, then publishing each collected service that is
 * a BaseAjaxActionServiceFactory to OSGi as an AJAXActionServiceFactory, tagged with its module
 * name.
 */
package com.calralia.office.rt2.rest.osgi;

import com.calralia.ajax.requesthandler.AJAXActionServiceFactory;
import com.calralia.exception.OXException;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;
import com.calralia.office.tools.service.http.BaseAjaxActionServiceFactory;

import java.util.Hashtable;

public class RT2RestBundleContextAndActivator extends OsgiBundleContextAndActivator {

   /**
    * Identifies this bundle through a new RT2RestBundleContextIdentificator instance.
    */
   public RT2RestBundleContextAndActivator() {
       super(new RT2RestBundleContextIdentificator());
   }

   /**
    * Registers the bundle's AJAX module with the host under its module id.
    */
   @Override
   public void start() throws OXException {
       // The inherited start runs before the services collection is scanned below.
       super.start();
       services.forEach(s -> {
           // Services of any other type get no registration here.
           if (s instanceof BaseAjaxActionServiceFactory) {
               final Hashtable<String, Object> properties = new Hashtable<>();
               properties.put("module", ((BaseAjaxActionServiceFactory<?>) s).getModule());
               // The registration uses the AJAXActionServiceFactory interface rather than the
               // concrete class.
               registerServiceToOsgi(s, AJAXActionServiceFactory.class, properties);
           }
       });
   }
}
