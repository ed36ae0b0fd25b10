/*
 * Keeps one process-wide registry that maps bundle-context identity strings to weakly held
 * activators, and answers service requests in three stages: a weak cache keyed by class name, then
 * the activator registered for the requesting class's bundle context, then a scan of every
 * registered activator. Registration files an activator under its own context id, under the
 * context of each exported service's bundle, and under each mandatory import's context only when
 * that key is still free. Instances found by the second or third stage are cached. Deregistration
 * drops every key of the activator and empties the cache. The public instance methods synchronize
 * on the single instance, so registration and lookups never interleave.
 */
package com.calralia.office.tools.osgi;

import com.calralia.exception.ExceptionUtils;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.server.ServiceLookup;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;

public class ServiceLookupRegistry implements ServiceLookup
{
	//=========================================================================
	private ServiceLookupRegistry()
	{
	}

	//=========================================================================
	public synchronized static ServiceLookupRegistry get()
	{
		// The instance is created lazily inside a static synchronized method, so concurrent first
		// calls still produce exactly one instance.
		if (ServiceLookupRegistry.m_gSingleton==null)
			ServiceLookupRegistry.m_gSingleton = new ServiceLookupRegistry();
		return ServiceLookupRegistry.m_gSingleton;
	}

	//=========================================================================
	public synchronized void registerServiceLookup(ActivatorBase aLookup) throws Exception
	{
		Validate.notNull(aLookup, "Invalid argument 'lookup'.");
		// The registry holds activators weakly, so it never keeps one alive; once collected, this
		// reference's get() returns null.
		WeakReference<ActivatorBase> aLookupRef = new WeakReference<ActivatorBase>(aLookup);

		Map<String, WeakReference<ActivatorBase>> aRegistry = ServiceLookupRegistry.this.mem_Registry();
		String                                    sBundleContextId = aLookup.getBundleContextId();

		LOG.info("[ServiceLookupRegistry] : register lookup '" +aLookup+ "' for bundle context '" +sBundleContextId+ "' (direct) ...");
		// put replaces whatever was stored under this id, so a later registration with the same id
		// wins.
		aRegistry.put(sBundleContextId, aLookupRef);

		List<Class<?>> lExportedServices = aLookup.getServiceExports();
		for (Class<?> aExportedService : lExportedServices)
		{
			Bundle        aBundle        = FrameworkUtil.getBundle(aExportedService);
			BundleContext aBundleContext = aBundle.getBundleContext();
					      // The key is the identity string of the exporting bundle's context, the
					      // same form impl_findByBundleContext builds from a requested class.
					      sBundleContextId = ObjectUtils.identityToString(aBundleContext);

			LOG.info("[ServiceLookupRegistry] : register lookup '" +aLookup+ "' for bundle context '" +sBundleContextId + "' (exports) ...");
			// Exports use put and so take over a key that an importer claimed earlier with
			// putIfAbsent. For example, if activator A imports X from bundle B before B's
			// activator registers, B's key maps to A until B's activator exports X.
			aRegistry.put(sBundleContextId, aLookupRef);
		}
		List<Class<?>> lMandatoryServices = aLookup.getMandatoryServiceImports();
		for (Class<?> aService : lMandatoryServices)
		{
			Bundle        aBundle        = FrameworkUtil.getBundle(aService);
			BundleContext aBundleContext = aBundle.getBundleContext();
					      sBundleContextId = ObjectUtils.identityToString(aBundleContext);

			LOG.info("[ServiceLookupRegistry] : register lookup '" +aLookup+ "' for bundle context '" +sBundleContextId + "' (exports) ...");
			// An importer does not take the key of the bundle that provides the service.
			aRegistry.putIfAbsent(sBundleContextId, aLookupRef);
		}
	}

	//=========================================================================
	public synchronized void deregisterServiceLookup(ActivatorBase aLookup) throws Exception
	{
		Validate.notNull(aLookup, "Invalid argument 'lookup'.");
		Map<String, WeakReference<ActivatorBase>> aRegistry = ServiceLookupRegistry.this.mem_Registry();
		String                                    sBundleContextId = aLookup.getBundleContextId();
		
		LOG.info("[ServiceLookupRegistry] : deregister lookup '" +aLookup+ "' for bundle context '" +sBundleContextId + "' ...");
		// Every key of this activator is removed, and the cached instances are found anew.
		aRegistry.values().removeIf(rLookup -> rLookup.get() == aLookup);
		// The whole cache is cleared because cached entries do not record which activator produced
		// them.
		ServiceLookupRegistry.this.mem_OptRegistry().clear();
	}

	//=========================================================================
	public synchronized <S> S getService(Class<? extends S> aService)
	{
        return impl_getService(aService, true);
	}

	//=========================================================================
	public synchronized <S> S getOptionalService(Class<? extends S> aService)
	{
        return impl_getService(aService, false);
	}

	//=========================================================================
	private <S> S impl_getService(Class<? extends S> aService, boolean bMandatory)
	{
        LOG.trace("search for service '" + aService + "' ...");

		Object  aInstance         = null;
		boolean bIsInOptRegistry  = false;

		// Each stage runs in its own try, so a throwable in one stage is passed to
		// ExceptionUtils.handleThrowable and, if that returns, the next stage still runs with
		// aInstance null.
		try
		{
			if (aInstance==null)
			{
                LOG.trace("search for service '" + aService + "' ... (opt registry)");
				
				aInstance = impl_findInOptRegistry(aService);
				if (aInstance!=null)
				{
			        LOG.trace("found service '" + aService + "' by opt registry");
					// This flag stops an instance just read from the cache from being written back
					// into it.
					bIsInOptRegistry = true;
				}
			}
		}
		catch (Throwable ex)
		{ 
			com.calralia.exception.ExceptionUtils.handleThrowable(ex); 
		}

		try
		{
			if (aInstance==null)
			{
                LOG.trace("search for service '" + aService + "' ... (bundle context)");
				
				aInstance = impl_findByBundleContext(aService, bMandatory);
				if (aInstance!=null)
				{
			        LOG.trace("found service '" + aService + "' by bundle context");
				}
			}
		}
		catch (Throwable ex)
		{ 
			com.calralia.exception.ExceptionUtils.handleThrowable(ex); 
		}

		try
		{
			if (aInstance==null)
			{
                LOG.trace("search for service '" + aService + "' ... (brute force)");
				
				aInstance = impl_findByBruteForce(aService, bMandatory);
				if (aInstance!=null)
				{
			        LOG.trace("found service '" + aService + "' by brute force");
				}
			}
		}
		catch (Throwable ex)
		{ 
			com.calralia.exception.ExceptionUtils.handleThrowable(ex); 
		}

		if (aInstance!=null)
		{
			// Only instances found by the bundle-context stage or the scan are added to the cache.
			if (!bIsInOptRegistry)
			{
				try
				{
					impl_optimizeServiceLookup(aService, aInstance);
				}
				catch (Throwable ex)
				{ 
					com.calralia.exception.ExceptionUtils.handleThrowable(ex); 
				}
			}
		}
		else
		{
			// A miss returns null for mandatory and optional requests alike. The only difference
			// between them is which activator method gets called.
			LOG.error("did not found service '" + aService + "'");
		}

		// This cast is unchecked, so the instance is not checked against S here.
		return (S) aInstance;
	}
	
	//=========================================================================
	private void impl_optimizeServiceLookup(Class<?> aService, Object aInstance) throws Exception
	{
        Map<String, WeakReference<Object>> aOptRegistry = ServiceLookupRegistry.this.mem_OptRegistry();
		String                             sService     = aService.getName();
		// The cached instance is held weakly. After it is collected, get() yields null, the later
		// stages run again and the new result is cached.
		WeakReference<Object>              rInstance    = new WeakReference<Object>(aInstance);
		aOptRegistry.put(sService, rInstance);
    }

	//=========================================================================
	private Object impl_findInOptRegistry(Class<?> aService) throws Exception
	{
        Map<String, WeakReference<Object>> aOptRegistry = ServiceLookupRegistry.this.mem_OptRegistry();
		// The cache is keyed by class name only, so same-named classes from different class
		// loaders share one entry.
		String                             sService     = aService.getName();
		WeakReference<Object>              rInstance    = aOptRegistry.get(sService);
		if (rInstance!=null)
			return rInstance.get();
		return null;
				
    }

	//=========================================================================
	private Object impl_findByBundleContext(Class<?> aService, boolean bMandatory) throws Exception
	{
		Bundle        aBundle          = FrameworkUtil.getBundle(aService);
		BundleContext aBundleContext   = aBundle.getBundleContext();
		// This id is matched against the keys written by registerServiceLookup for the bundle that
		// defines the requested class.
		String        sBundleContextId = ObjectUtils.identityToString(aBundleContext);

		Map<String, WeakReference<ActivatorBase>> aRegistry = ServiceLookupRegistry.this.mem_Registry();
		
		WeakReference<ActivatorBase> rLookup  = aRegistry.get(sBundleContextId);
		// If no activator was registered for this context, rLookup is null and the call throws.
		// impl_getService catches the throwable and continues with the scan.
		ActivatorBase                aLookup  = rLookup.get();
		Object                       aInstance = null;

		// Skip lookups that don't provide the requested service.
		if (! aLookup.hasService(aService))
		    return null;

		// bMandatory only chooses which activator method is asked. The result is returned
		// unchanged, including null.
		if (bMandatory)
			aInstance = aLookup.getService(aService);
		else
			aInstance = aLookup.getOptionalService(aService);
		return aInstance;
	}

	//=========================================================================
	private Object impl_findByBruteForce(Class<?> aService, boolean bMandatory) throws Exception
	{
		Map<String, WeakReference<ActivatorBase>> aRegistry = ServiceLookupRegistry.this.mem_Registry();
		
		// HashMap iteration order is unspecified. When several activators provide the service, the
		// one that answers first is not fixed. An activator stored under several keys may be asked
		// more than once.
		Iterator<WeakReference<ActivatorBase> >   rRegistry = aRegistry.values().iterator();
		while (rRegistry.hasNext())
		{
			// The try wraps each entry separately, so a collected referent or a failing activator
			// ends only that entry and the scan moves on to the next one.
			try
			{
				WeakReference<ActivatorBase> rLookup  = rRegistry.next();
				ActivatorBase                aLookup  = rLookup.get();
				
                // Skip lookups that don't provide the requested service.
				Object aInstance = null;
				if (! aLookup.hasService(aService))
				    continue;

		        if (bMandatory)
			        aInstance = aLookup.getService(aService);
		        else
			        aInstance = aLookup.getOptionalService(aService);

                // A null answer counts as a miss, so the scan keeps going to the remaining
                // activators.
                if (aInstance==null)
                    continue;
                
				return aInstance;
			}
			catch (Throwable ex)
			{ 
				com.calralia.exception.ExceptionUtils.handleThrowable(ex); 
			}
		}


		return null;

	}

	//=========================================================================
	private synchronized Map<String, WeakReference<ActivatorBase>> mem_Registry() throws Exception
	{
		// The map is created on first use. Callers already hold this instance's lock, and Java
		// monitors are reentrant, so the synchronized here does not block them.
		if ( m_aRegistry == null )
			m_aRegistry = new HashMap<String, WeakReference<ActivatorBase>>();
		
		return m_aRegistry;
	}

	//=========================================================================
	private synchronized Map<String, WeakReference<Object>> mem_OptRegistry() throws Exception
	{
		if ( m_aOptRegistry == null )
			m_aOptRegistry = new HashMap<String, WeakReference<Object>>();
		
		return m_aOptRegistry;
	}

	//=========================================================================
    public static final Logger LOG = LogFactory.getSlfLog(ServiceLookupRegistry.class);

	//=========================================================================
	private static ServiceLookupRegistry m_gSingleton = null;

	//=========================================================================
	private Map<String, WeakReference<ActivatorBase>> m_aRegistry = null;
	
	//=========================================================================
	private Map<String, WeakReference<Object>> m_aOptRegistry = null;

}
