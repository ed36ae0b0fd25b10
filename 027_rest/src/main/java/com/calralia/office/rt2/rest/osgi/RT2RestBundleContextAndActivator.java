package com.calralia.office.rt2.rest.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class RT2RestBundleContextAndActivator extends OsgiBundleContextAndActivator {

   /**
    * Identifies this bundle through a new RT2RestBundleContextIdentificator instance.
    */
   public RT2RestBundleContextAndActivator() {
       super(new RT2RestBundleContextIdentificator());
   }
}
