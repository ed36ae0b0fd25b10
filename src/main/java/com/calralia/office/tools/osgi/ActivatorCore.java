/*
 * Gates an activation callback on a set of mandatory OSGi service classes. Mandatory and optional
 * imports are both followed with ServiceTrackers, and each arrival or departure is reported to the
 * binding. start records the bundle context and may activate at once by looking services up
 * directly in the framework; after openTrackers, each service that becomes available re-checks
 * completeness. The context, the active flag, the trackers, the registrations and the instances
 * still being added are guarded by this object's monitor, while calls into the binding, the
 * framework and the trackers are made outside it.
 */
package com.calralia.office.tools.osgi;

import com.calralia.office.tools.logging.LogFactory;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;

//============================================================================
/**
 *  Holds the service imports, trackers and exports of one ActivatorBase.
 *  Calls IActivatorCoreBinding.inActivate() as soon as all mandatory imports
 *  are present and inDeactivate() when one of them goes away.
 */
public class ActivatorCore
{
  //-------------------------------------------------------------------------
  public synchronized void setBinding (IActivatorCoreBinding aBinding)
  {
    // Must be set before start or openTrackers, since activation and tracker callbacks call the
    // binding without a null check.
    m_aBinding = aBinding;
  }

  //-------------------------------------------------------------------------
  public synchronized void setMandatoryServiceImports (Class<?>[] lServices)
  {
    m_lMandatory = lServices;
  }

  //-------------------------------------------------------------------------
  public synchronized void setOptionalServiceImports (Class<?>[] lServices)
  {
    m_lOptional = lServices;
  }

  //-------------------------------------------------------------------------
  /** activates the binding if all mandatory imports are registered already.
   */
  public void start (BundleContext aBundleContext) throws Exception
  {
    synchronized (this)
    {
      // Until trackers are open, impl_lookup uses this context directly, so the completeness check
      // that follows can already succeed.
      m_aBundleContext = aBundleContext;
    }
    impl_activateIfComplete ();
  }

  //-------------------------------------------------------------------------
  /** deactivates the binding and withdraws all exported services.
   */
  public void stop (BundleContext aBundleContext) throws Exception
  {
    boolean bWasActive;
    synchronized (this)
    {
      // The flag is read and cleared in one step, so inDeactivate runs at most once per activation
      // even if stop races with another stop.
      bWasActive = m_bActive;
      m_bActive  = false;
    }
    if (bWasActive)
      m_aBinding.inDeactivate ();

    Map<Class<?>, ServiceRegistration<?>> aRegistrations;
    synchronized (this)
    {
      // The registrations are copied and cleared under the lock, then unregistered outside it, so
      // framework callbacks during unregister cannot deadlock on this monitor.
      aRegistrations = new HashMap<Class<?>, ServiceRegistration<?>> (m_aRegistrations);
      m_aRegistrations.clear ();
    }
    for (ServiceRegistration<?> aRegistration : aRegistrations.values ())
    {
      try
      {
        aRegistration.unregister ();
      }
      catch (IllegalStateException ex)
      {
        LOG.trace ("service already unregistered", ex);
      }
    }
  }

  //-------------------------------------------------------------------------
  public <S> void registerService (Class<S> aService, S aInstance, Dictionary<String, ?> aDictionary)
  {
    // Registration happens outside the lock; the map is keyed by class, so a second registration
    // of the same class replaces the first in the map.
    ServiceRegistration<S> aRegistration = m_aBundleContext.registerService (aService, aInstance, aDictionary);
    synchronized (this)
    {
      m_aRegistrations.put (aService, aRegistration);
    }
  }

  //-------------------------------------------------------------------------
  public synchronized ServiceRegistration<?> getServiceRegistrationFor (Class<?> aService)
  {
    return m_aRegistrations.get (aService);
  }

  //-------------------------------------------------------------------------
  /** tracks every import: the binding hears of each one that comes or goes.
   */
  public void openTrackers () throws Exception
  {
    for (Class<?> aService : impl_allImports ())
    {
      // A null customizer makes the tracker call its own overridden addingService and
      // removedService.
      ServiceTracker<Object, Object> aTracker = new ServiceTracker<Object, Object> (m_aBundleContext, aService.getName (), null)
      {
        @Override
        public Object addingService (ServiceReference<Object> aReference)
        {
          Object aInstance = super.addingService (aReference);
          // not tracked before this returns: keep it for the lookups of the activation below
          synchronized (ActivatorCore.this)
          {
            // Keyed by class, this entry lets impl_lookup return the arriving instance while
            // tracker.getService still yields null.
            m_aAdding.put (aService, aInstance);
          }
          impl_serviceChanged (aService, true);
          return aInstance;
        }

        @Override
        public void removedService (ServiceReference<Object> aReference, Object aInstance)
        {
          super.removedService (aReference, aInstance);
          synchronized (ActivatorCore.this)
          {
            m_aAdding.remove (aService);
          }
          // Unavailability is reported only when the tracker holds no other instance of the class.
          if (getService () == null)
            impl_serviceChanged (aService, false);
        }
      };
      synchronized (this)
      {
        // The tracker goes into the map before open, because open can call addingService for
        // services already registered, and the lookups that follow must find this tracker.
        m_aTrackers.put (aService, aTracker);
      }
      aTracker.open ();
    }
  }

  //-------------------------------------------------------------------------
  public void closeTrackers () throws Exception
  {
    Map<Class<?>, ServiceTracker<Object, Object>> aTrackers;
    synchronized (this)
    {
      aTrackers = new HashMap<Class<?>, ServiceTracker<Object, Object>> (m_aTrackers);
      m_aTrackers.clear ();
      // With the trackers and pending instances removed first, lookups made while the trackers
      // close fall back to the bundle context.
      m_aAdding.clear ();
    }
    for (ServiceTracker<Object, Object> aTracker : aTrackers.values ())
      aTracker.close ();
  }

  //-------------------------------------------------------------------------
  public Object getService (Class<?> aService) throws Exception
  {
    return impl_lookup (aService);
  }

  //-------------------------------------------------------------------------
  public Object getOptionalService (Class<?> aService) throws Exception
  {
    // Resolves exactly like getService and returns null when the service is absent.
    return impl_lookup (aService);
  }

  //-------------------------------------------------------------------------
  public boolean allServciesAvailable () throws Exception
  {
    Class<?>[] lMandatory;
    synchronized (this)
    {
      lMandatory = m_lMandatory;
    }
    // Works on a snapshot of the array; an empty mandatory list counts as complete.
    for (Class<?> aService : lMandatory)
    {
      if (impl_lookup (aService) == null)
        return false;
    }
    return true;
  }

  //-------------------------------------------------------------------------
  private void impl_serviceChanged (Class<?> aService, boolean bAvailable)
  {
    try
    {
      if (bAvailable)
      {
        // Activation comes before serviceIsAvailable, so the binding is already active when it
        // hears of the new service.
        impl_activateIfComplete ();
        m_aBinding.serviceIsAvailable (aService);
      }
      else
        m_aBinding.serviceIsUnavailable (aService);
    }
    catch (Throwable ex)
    {
      // Everything the binding throws is caught and logged, so a failure never reaches the tracker
      // that made the callback.
      LOG.error (ex.getMessage (), ex);
    }
  }

  //-------------------------------------------------------------------------
  private void impl_activateIfComplete () throws Exception
  {
    // Availability is checked outside the lock, because lookups call into the framework.
    if (!allServciesAvailable ())
      return;
    synchronized (this)
    {
      // The test-and-set under the lock ensures that, of several threads completing the set at
      // once, only one calls inActivate.
      if (m_bActive)
        return;
      m_bActive = true;
    }
    m_aBinding.inActivate ();
  }

  //-------------------------------------------------------------------------
  /** the tracked instance once trackers are open, the registered one before.
   */
  private Object impl_lookup (Class<?> aService)
  {
    ServiceTracker<Object, Object> aTracker;
    Object                         aAdding;
    BundleContext                  aBundleContext;
    synchronized (this)
    {
      aTracker       = m_aTrackers.get (aService);
      aAdding        = m_aAdding.get (aService);
      aBundleContext = m_aBundleContext;
    }
    if (aTracker != null)
    {
      Object aInstance = aTracker.getService ();
      // Falls back to the instance still being added when the tracker does not yet report it.
      return (aInstance != null) ? aInstance : aAdding;
    }
    if (aBundleContext == null)
      return null;
    ServiceReference<?> aReference = aBundleContext.getServiceReference (aService.getName ());
    // Without a tracker the framework is asked by class name; the result is null when nothing is
    // registered or before start.
    return (aReference == null) ? null : aBundleContext.getService (aReference);
  }

  //-------------------------------------------------------------------------
  private synchronized Class<?>[] impl_allImports ()
  {
    // Mandatory classes come first, then the optional ones.
    Class<?>[] lAll = new Class<?>[m_lMandatory.length + m_lOptional.length];
    System.arraycopy (m_lMandatory, 0, lAll, 0, m_lMandatory.length);
    System.arraycopy (m_lOptional, 0, lAll, m_lMandatory.length, m_lOptional.length);
    return lAll;
  }

  //-------------------------------------------------------------------------
  private IActivatorCoreBinding m_aBinding       = null;
  private BundleContext         m_aBundleContext = null;
  private boolean               m_bActive        = false;
  private Class<?>[]            m_lMandatory     = new Class<?>[0];
  private Class<?>[]            m_lOptional      = new Class<?>[0];

  private final Map<Class<?>, ServiceRegistration<?>>         m_aRegistrations = new HashMap<Class<?>, ServiceRegistration<?>> ();
  private final Map<Class<?>, ServiceTracker<Object, Object>> m_aTrackers      = new HashMap<Class<?>, ServiceTracker<Object, Object>> ();
  private final Map<Class<?>, Object>                         m_aAdding        = new HashMap<Class<?>, Object> ();

  //-------------------------------------------------------------------------
  private static final Logger LOG = LogFactory.getSlfLog(ActivatorCore.class);
}
