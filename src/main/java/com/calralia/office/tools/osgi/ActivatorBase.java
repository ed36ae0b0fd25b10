package com.calralia.office.tools.osgi;

import com.calralia.ajax.requesthandler.AJAXActionServiceFactory;
import com.calralia.ajax.requesthandler.ExtendableAJAXActionServiceFactory;
import com.calralia.exception.ExceptionUtils;
import com.calralia.office.tools.logging.LogFactory;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;

//============================================================================
//============================================================================

/**
 *
 *     This activator implementation provides enhanced functionality of
 *     an OSGI bundle.
 *
 *     @usage :
 * <pre>
 *
 *         Bundle is start() and bindings are added.
 *         From this point the activator and all it's service dependencies must be a valid tree.
 *         Otherwise the service does not work correctly. Possible exceptions and warnings are thrown .
 *
 *         The common implementation of start() looks
 *         like this:
 *
 *         start()
 *         {
 *              impl_transferMandatoryServiceImports ();              // register mandatory imports
 *              impl_transferOptionalServiceImports ();               // register optional imports
 *              impl_activate                       ();               // activate me
 *              impl_startTracking                  ();               // all services are available so we can start tracking
 *              impl_registerLookup                 ();               // I'm ready to be used by ohter bundles in same class loader
 *         }
 *
 *         The derived class work on this protocol:
 *
 *         listMandatoryServiceImports ()    { lServices.addElement(...); ...}        // list mandatory services here
 *         listOptionalServiceImports  ()    { lServices.addElement(...); ...}        // list optional services here
 *         registerService             (...) { ...                                }   // register all available services here
 *         activate                    ()    { NO loop here AND NO return statement}  // activate for a specified service dependency
 *         deactivate                  ()    { NO loop here AND NO return statement}  // deactivate for a specified service dependency
 *
 *      * The class ActivatorBase support this protocol by managing mandatory and optional service dependencies
 *
 * </pre>
 */
public abstract class ActivatorBase implements BundleActivator, BundleListener
{
  //-------------------------------------------------------------------------
  /**
   *   Use this specialized constructor to set a short name of this
   *   activator for ohter object, helping out reading logs!
   *
   *   @throws [java.lang.Exception]
   *
   *   @param  sBundleName
   *              an abstract(!) identifier shorting that one(!), which
   *              trigger this activator instance for the outside ...
   */
  public ActivatorBase (String sBundleName) throws Exception
  {
    // inform user
    m_sBundleName = sBundleName;
    // The name only prefixes log lines as "[name]". A null name is accepted and prints as
    // "[null]".
    LOG.trace ("["+m_sBundleName+"] : activator created new ...");
  }

  //-------------------------------------------------------------------------
  /** return an identity string of the current bundle context.
   *
   *  Only valid between start() and stop().
   */
  protected synchronized String getBundleContextId () throws Exception
  {
    // Validate.notNull throws IllegalArgumentException while no context is set. The context is
    // assigned in start() and never cleared, so this check only guards calls made before the first
    // start().
    Validate.notNull (m_aBundleContext,
            "Cant calculate ID for this activator if no bundle context is well known. Dont call this method before start() or after stop() ;-)");
    // Built from the class name and the identity hash code, e.g. "SomeContextImpl@1b6d3586", so
    // two contexts of the same class still give different IDs.
    return ObjectUtils.identityToString (m_aBundleContext);
  }

  //-------------------------------------------------------------------------
  /** return all mandatory imports of this activator.
   *
   *  Do not override this method ... do it for listMandatoryServiceImports() !
   *
   *  @throws [java.lang.Exception]
   *      down from here if the internal call to listMandatoryServiceImports() failed.
   */
  protected synchronized List<Class<?>> getMandatoryServiceImports () throws Exception
  {
    // The first call runs listMandatoryServiceImports() once and caches the result. The live
    // cached list is returned, so a caller's changes affect all later lookups.
    return mem_MandatoryServiceImports();
  }

  //-------------------------------------------------------------------------
  /** return all optional imports of this activator.
   *
   *  Do not override this method ... do it for listOptionalServiceImports() !
   *
   *  @throws [java.lang.Exception]
   *      down from here if the internal call to listOptionalServiceImports()
   *      failed.
   */
  protected synchronized List<Class<?>> getOptionalServiceImports () throws Exception
  {
    // Cached after the first call, like the mandatory list. The live list is returned.
    return mem_OptionalServiceImports();
  }

  //-------------------------------------------------------------------------
  /** return all exported services of this activator.
   *
   *  Do not override this method ... use the method
   *  registerService() to expport a new service!
   *
   *  @throws [java.lang.Exception]
   */
  protected synchronized List<Class<?>> getServiceExports () throws Exception
  {
    // This list starts empty and only grows through registerService().
    return mem_ServiceExports();
  }

  //-------------------------------------------------------------------------
  /** osgi mechanism ...
   *  Start this activator.
   */
  @Override
  public void start (BundleContext aBundleContext) throws Exception
  {
    try
    {
      // ignore the call if this activator is already active ...
      synchronized (this)
      {
        // The flag is set under the lock before any work is done. A second or re-entrant start(),
        // including one from ActivatorCoreBinding.serviceIsAvailable(), therefore returns at once
        // instead of running the sequence twice.
        if (m_bIsActive)
          return;
        // else
        m_bIsActive = true;

        // init instance members
        m_aBundleContext = aBundleContext;
      }

      // This must run before the transfer, because a service listed as both mandatory and optional
      // would give ActivatorCore two conflicting imports. It is also the first call that invokes
      // the subclass list callbacks.
      impl_verifyNoDoubleRegistration ();

      // transfer the list of configured service imports
      LOG.trace("["+m_sBundleName+"] : register mandatory service imports ...");
      // Imports are handed over before activation, so ActivatorCore knows the whole dependency set
      // when it starts.
      impl_transferMandatoryServiceImports();

      LOG.trace("["+m_sBundleName+"] : register optional service imports ...");
      impl_transferOptionalServiceImports ();

      // .. activate this bundle
      LOG.trace("["+m_sBundleName+"] : activate service ...");
      impl_activate ();

      // Tracking opens only after activation, so tracker callbacks meet an already activated core.
      LOG.trace("["+m_sBundleName+"] : start service tracking");
      impl_startTracking ();
      // Lookup registration comes last, so other bundles can only find this activator once every
      // previous step has succeeded.
      LOG.trace("["+m_sBundleName+"] : register in lookup registry");
      impl_registerLookup ();

      LOG.trace("["+m_sBundleName+"] : is active now");
    }
    catch (Throwable ex)
    {
      LOG.error(ex.getMessage (),ex);

      // On any failure the lookup is removed, the core stopped, the trackers closed and the flag
      // reset, so a later start() can retry.
      impl_deregisterLookup ();
      impl_deactivate ();
      impl_stopTracking ();

      synchronized (this)
      {
        m_bIsActive = false;
      }

      ExceptionUtils.handleThrowable(ex);
      // Every throwable, checked or not, leaves as a RuntimeException that wraps the cause.
      throw new RuntimeException (ex);
    }
  }

  //-------------------------------------------------------------------------
  /** osgi mechanism ...
   *  Stop this activator.
   */
  @Override
  public void stop (BundleContext aBundleContext) throws Exception
  {
    try
    {
      // ignore the call if this activator is not active ...
      synchronized (this)
      {
        // Cleared before the teardown, so a stop() reached again from a service-loss callback
        // during teardown returns at once.
        if (! m_bIsActive)
          return;
        // else
        m_bIsActive = false;
      }

      // The reverse of start(): other bundles stop finding this activator first, then it is
      // deactivated, and trackers close last.
      LOG.trace("["+m_sBundleName+"] : deregister from lookup registry");
      impl_deregisterLookup ();

      // TODO: What's about active requests, which are running right now !?
      LOG.trace("["+m_sBundleName+"] : deactivate service ...");
      impl_deactivate ();

      LOG.trace("["+m_sBundleName+"] : stop service tracking");
      impl_stopTracking ();

      LOG.trace("["+m_sBundleName+"] : is inactive now");
    }
    catch (Throwable ex)
    {
      LOG.error(ex.getMessage (),ex);
      ExceptionUtils.handleThrowable(ex);
      throw new RuntimeException (ex);
    }
  }

  //-------------------------------------------------------------------------
  public void bundleChanged (BundleEvent aEvent)
  {
  }

  //-------------------------------------------------------------------------
  /**
   *   Register the given (exported) service for this activator.
   *
   *   @param  aService
   *           the service type, which will be exported.
   *
   *   @param  aInstance
   *           the service instance, which will be exported.
   */
  protected <S> void registerService (Class<S> aService, S aInstance)
  {
    // Same as the three-argument form with no service properties.
    registerService (aService, aInstance, null);
  }

  //-------------------------------------------------------------------------
  /**
   *   Register the given (exported) service for this activator.
   *
   *   @param  aService
   *           the service type, which will be exported.
   *
   *   @param  aInstance
   *           the service instance, which will be exported.
   *
   *   @param  aDictionary
   *           optional parameter, which will be exported with the service instance.
   */
  protected <S> void registerService (Class<S> aService, S aInstance, Dictionary<String, ?> aDictionary)
  {
    try
    {
      Validate.notNull (aService, "Invalid argument 'service'.");
      Validate.notNull (aInstance, "Invalid argument 'instance'.");

      // set informations about the new exported service.
      // This helps to explain internal dependencies of this activator
      // to the internal service holder implementation.
      // Further its needed in case this lookup will be used for retrieving "own" services of this activator.
      LOG.trace("["+m_sBundleName+"] : register service : [service="+aService+", instance="+aInstance+"] ...");

      // References are taken under the activator lock, but the registration itself runs outside
      // it, so framework callbacks during registration cannot block on this monitor.
      ActivatorCore  aImpl    = null;
      List<Class<?>> lExports = null;

      synchronized (this)
      {
        aImpl    = mem_Impl();
        lExports = mem_ServiceExports();
      }

      aImpl.registerService(aService, aInstance, aDictionary);
      // The type is recorded as an export only after registration succeeded. Registering the same
      // type twice adds it twice, and the export check still matches it.
      lExports.add (aService);
    }
    catch (Throwable ex)
    {
      LOG.error (ex.getMessage (), ex);
      ExceptionUtils.handleThrowable (ex);
      throw new RuntimeException (ex);
    }
  }

  //-------------------------------------------------------------------------
  /**
   *  Register the given module as AJAXActionServiceFactory service with the
   *  properties "module" and "multiple". If the module is also an
   *  ExtendableAJAXActionServiceFactory it is registered as such too.
   *
   *  @param aModule
   *      the module instance to be registered.
   *
   *  @param sModuleName
   *      the name of the module, registered as property "module".
   *
   *  @param bMultiple
   *      registered as property "multiple".
   */
  protected void registerAJAXModule (final AJAXActionServiceFactory aModule, final String sModuleName, boolean bMultiple)
  {
    try
    {
      Validate.notNull (aModule, "Invalid argument 'module'.");
      // Validate.notEmpty rejects both null and "".
      Validate.notEmpty (sModuleName, "Invalid argument 'moduleName'.");

      Dictionary<String,Object> aDictionary = new Hashtable<String, Object>();
      aDictionary.put ("module", sModuleName);
      // "multiple" is stored as the string "true" or "false", not as a Boolean.
      aDictionary.put ("multiple", bMultiple?"true":"false");

      LOG.trace("["+m_sBundleName+"] : register ajax module '"+sModuleName+"' ...");
      // If the extendable registration below fails, this registration stays in place and the
      // caller gets a RuntimeException.
      registerService(AJAXActionServiceFactory.class, aModule, aDictionary);

      if (aModule instanceof ExtendableAJAXActionServiceFactory)
          registerService(ExtendableAJAXActionServiceFactory.class, (ExtendableAJAXActionServiceFactory) aModule, null);
    }
    catch (Throwable ex)
    {
      LOG.error (ex.getMessage (), ex);
      ExceptionUtils.handleThrowable (ex);
      throw new RuntimeException (ex);
    }
  }
  
  //-------------------------------------------------------------------------

  protected boolean hasService(final Class<?> aService) {
    // This variant never throws. Any failure, such as a list callback throwing, yields false. It
    // may trigger the lazy list callbacks on first use.
    try {
            List<Class<?>> lMandatoryServices = mem_MandatoryServiceImports();
            List<Class<?>> lOptionalServices = mem_OptionalServiceImports();
            List<Class<?>> lExportedServices = mem_ServiceExports();
    
            boolean bIsInMandatoryList = impl_isServiceInList(aService, lMandatoryServices);
            boolean bIsInOptionalList  = impl_isServiceInList(aService, lOptionalServices);
            boolean bIsInExportList    = impl_isServiceInList(aService, lExportedServices);
            boolean bIsInAnyList       = bIsInMandatoryList || bIsInOptionalList || bIsInExportList;
            
            return bIsInAnyList;
      }
    catch(Throwable ex) {
      ExceptionUtils.handleThrowable (ex);
    }

    
    return false;
  }

  //-------------------------------------------------------------------------
  /**
   *   Define a new hook for query for system services.
   *
   *   Attention:
   *   The requested service must be listed as mandatory or optional import
   *   or be exported by this activator. Otherwise a RuntimeException is thrown.
   *
   *   @return The instance of the requested service or null if it is not
   *           available right now. Sorry but System.exit() can't be called here :-)
   */
  protected <S> S getService (Class<? extends S> aService)
  {
    // Throws RuntimeException if the type is in no import or export list. Returns null, after
    // logging an error, when the service is listed but not currently available.
    return impl_getService(aService, true);
  }

  //-------------------------------------------------------------------------
  /**
   *   Define a new hook for query for optional services.
   *
   *   Attention:
   *   The requested service must be listed as mandatory or optional import
   *   or be exported by this activator. Otherwise a RuntimeException is thrown.
   *
   *   @return The instance of the requested service or null if it is not
   *           available right now. Sorry but System.exit() can't be called here :-)
   */
  protected <S> S getOptionalService (Class<? extends S> aService)
  {
    // Same contract as getService(), but the lookup goes through
    // ActivatorCore.getOptionalService().
    return impl_getService(aService, false);
  }

  //-------------------------------------------------------------------------
  /**
   *   Define the list of mandatory import here.
   *
   *   This method will be called to retrieve it's necessary list of mandatory
   *   imports into add to the activator system. All instances of the retrieved
   *   services will be add as mandatory imports to this activator. If one of
   *   these services becomes unavailable, this activator will be stopped.
   *
   *   Note:
   *   This successfully discribes, that all requested services must be exported
   *   or imported by this activator ... otherwhise the tree of this services is invalid.
   *   If so, some exceptions or warnings will be produced. This can happen for
   *   some possible reasons - depends on the activators internal using :
   *    - MBO: You has an optional service as mandatory registered
   *    - MBO: You forgot to register some imports or exports of your activator
   *    - OPT: You registered as optional import, what your getService() method really needs
   *    - OPT: You registered an import as optional, but you try to get it via getService()
   *
   *   @param  lServices
   *           in this list all object types of the needed mandatory
   *           services must be add. This could be done by calls like
   *           <pre>
   *               lServices.add(ThisObjectType.class);
   *           </pre>
   */
  protected abstract void listMandatoryServiceImports (List<Class<?>> lServices) throws Exception;

  //-------------------------------------------------------------------------
  /**
   *   Define the list of optional import here.
   *
   *   Works same way like listMandatoryServiceImports()  but you doesn't get an
   *   error, if one of these imports will disconnected from the system.
   *
   *   @param  lServices
   *           in this list all object types of the needed optional
   *           services must be add. This could be done by calls like
   *           <pre>
   *               lServices.add(ThisObjectType.class);
   *           </pre>
   */
  protected abstract void listOptionalServiceImports (List<Class<?>> lServices) throws Exception;

  //-------------------------------------------------------------------------
  /**
   *   This hook will be called each time the mandatory services holds all
   *   system services, which are necessary for working properly.
   */
  protected abstract void activate () throws Exception;

  //-------------------------------------------------------------------------
  /**
   *   Opposite method of activate().
   *   This will be called each time the mandatory services holds all
   *   system services are gone.
   */
  protected abstract void deactivate () throws Exception;

  //-------------------------------------------------------------------------
  private void impl_transferMandatoryServiceImports () throws Exception
  {
    // The list is read through the cache, so the subclass callback runs at most once even though
    // start() may run repeatedly.
    Class<?>[]     lServcies = impl_convertServiceListToArray(mem_MandatoryServiceImports());
    ActivatorCore  aImpl     = null;

    synchronized(this)
    {
      aImpl = mem_Impl();
    }

    aImpl.setMandatoryServiceImports(lServcies);
  }

  //-------------------------------------------------------------------------
  private void impl_transferOptionalServiceImports () throws Exception
  {
    Class<?>[]     lServcies = impl_convertServiceListToArray(mem_OptionalServiceImports());
    ActivatorCore  aImpl     = null;

    synchronized(this)
    {
      aImpl = mem_Impl();
    }
    aImpl.setOptionalServiceImports(lServcies);
  }

  //-------------------------------------------------------------------------
  private void impl_activate () throws Exception
  {
    LOG.trace("["+m_sBundleName+"] impl_activate");

    ActivatorCore aImpl = null;
    synchronized(this)
    {
      aImpl = mem_Impl();
    }

    // Needs m_aBundleContext, which start() assigns before calling this.
    aImpl.start(m_aBundleContext);
  }

  //-------------------------------------------------------------------------
  private void impl_deactivate () throws Exception
  {
    LOG.trace("["+m_sBundleName+"] impl_deactivate");

    ActivatorCore aImpl = null;
    synchronized (this)
    {
      aImpl = mem_Impl();
    }
    aImpl.stop(m_aBundleContext);
  }

  //-------------------------------------------------------------------------
  private void impl_startTracking () throws Exception
  {
    LOG.trace("["+m_sBundleName+"] start servcie tracking ...");

    ActivatorCore aImpl = null;
    synchronized(this)
    {
      aImpl = mem_Impl();
    }

    // Called after impl_activate(), as the order in start() requires.
    aImpl.openTrackers();
  }

  //-------------------------------------------------------------------------
  private void impl_stopTracking () throws Exception
  {
    LOG.trace("["+m_sBundleName+"] stop servcie tracking ...");

    ActivatorCore aImpl = null;
    synchronized(this)
    {
      aImpl = mem_Impl();
    }

    // Called after impl_deactivate() in stop().
    aImpl.closeTrackers();
  }

  //-------------------------------------------------------------------------
  private <S> S impl_getService(Class<? extends S> aService, boolean bMandatory)
  {
    try
    {
       LOG.trace("["+m_sBundleName+"] get service : '"+aService+"' ...");

       // check if the given service can be add to this activator ...
       // Otherwhise a contract will be touched - because service imports/exports must
       // be defined all via this activator ... cause the will be registered at the
       // OSGI mechanism ...
       impl_verifyServiceIsInAnyList(aService);

       ActivatorCore         aImpl           = null;
       Object                aInstance       = null;
       BundleContext         aBundleContext  = null;

       synchronized(this)
       {
         aImpl          = mem_Impl();
         // The context is captured together with the core. It is needed for the export fallback
         // below and is set only once start() has run.
         aBundleContext = m_aBundleContext;
       }

       LOG.trace("["+m_sBundleName+"] ... look in imports");

       // Exports are not checked at this point. A type that is only exported always falls through
       // to the registration lookup below.
       if (bMandatory)
         aInstance = aImpl.getService(aService);
       else
         aInstance = aImpl.getOptionalService (aService);

       if (aInstance == null)
       {
         LOG.trace("["+m_sBundleName+"] ... look in exports");

         // try to get own services too
         ServiceRegistration<?> aServiceReg = aImpl.getServiceRegistrationFor(aService);
         // Resolves this activator's own exported instance through the framework by its
         // registration.
         if (aServiceReg != null)
           aInstance = aBundleContext.getService(aServiceReg.getReference());
       }

       if (aInstance == null)
       {
         // Read again only to describe the state in the log message.
         ServiceRegistration<?> aServiceReg         = aImpl.getServiceRegistrationFor(aService);
         boolean                bIsInMandatoryList  = impl_isServiceInList(aService,mem_MandatoryServiceImports());
         boolean                bIsInOptionalList   = impl_isServiceInList(aService, mem_OptionalServiceImports ());
         boolean                bIsInExportList     = impl_isServiceInList(aService,mem_ServiceExports());

         StringBuffer sMsg = new StringBuffer(256);
         sMsg.append("===============================================\n");
         sMsg.append("getService () did not found requested service '"+aService+"'\n");
         sMsg.append(       "\n");
         sMsg.append(       "activator inst  = "+this+"\n");
         sMsg.append(       "activator scope = "+m_sBundleName+"\n");
         sMsg.append(       "service         = "+aService+"\n");
         sMsg.append(       "instance        = "+aInstance+"\n");
         sMsg.append(       "registration    = "+aServiceReg+"\n");
         sMsg.append(       "\n");
         sMsg.append(       "in mandatory    = "+bIsInMandatoryList+"\n");
         sMsg.append(       "in optional     = "+bIsInOptionalList+"\n");
         sMsg.append(       "in exports      = "+bIsInExportList+"\n");
         sMsg.append(       "\n");
         // The exception is created only to capture the caller's stack for the log and is never
         // thrown.
         sMsg.append(       "stack :\n"+org.apache.commons.lang.exception.ExceptionUtils.getStackTrace(new Exception()));

           // Logged as an error even for optional lookups. Null is still returned to the caller.
           LOG.error (sMsg.toString());
           LOG.error (impl_describeService(aService, aInstance));
       }

       // Unchecked cast. A mismatched type only surfaces at the caller's assignment.
       return (S)aInstance;
    }
    catch (Throwable ex)
    {
      LOG.error (ex.getMessage (), ex);
      ExceptionUtils.handleThrowable (ex);
      throw new RuntimeException (ex);
    }
  }

  //-------------------------------------------------------------------------
  private String impl_describeService (Class<?> aService, Object aInstance)
  {
    return "???";
  }

  //-------------------------------------------------------------------------
  private synchronized void impl_verifyServiceIsInAnyList (Class<?> aService) throws Exception
  {
    // A null type throws a NullPointerException here, before any list is consulted.
    String         sService          = aService.getName();
    List<Class<?>> lMandatoryServices = mem_MandatoryServiceImports();
    List<Class<?>> lOptionalServices  = mem_OptionalServiceImports ();
    List<Class<?>> lExportedServices  = mem_ServiceExports();

    boolean bIsInMandatoryList = impl_isServiceInList(aService,lMandatoryServices);
    boolean bIsInOptionalList  = impl_isServiceInList(aService,lOptionalServices);
    boolean bIsInExportList    = impl_isServiceInList(aService,lExportedServices);
    boolean bIsValid           = bIsInMandatoryList || bIsInOptionalList || bIsInExportList;

    if (!bIsValid)
    {
      StringBuffer sMsg = new StringBuffer(256);
      sMsg.append("["+m_sBundleName+"] : service '"+sService+"' is not in list of mandatory or optional services nor in it's own export list. Dependency tree not valid.");
      sMsg.append("\ndetails:");
      sMsg.append("\nmandatory services : "+impl_convertServiceListToString(lMandatoryServices));
      sMsg.append("\noptional  services : "+impl_convertServiceListToString(lOptionalServices));
      sMsg.append("\nexported  services : "+impl_convertServiceListToString(lExportedServices));
      sMsg.append("\nin mandatory list  : "+bIsInMandatoryList);
      sMsg.append("\nin optional  list  : "+bIsInOptionalList);
      sMsg.append("\nin export    list  : "+bIsInExportList);
      sMsg.append("\nis valid           : "+bIsValid);

      // A checked Exception. impl_getService wraps it in the RuntimeException described for
      // getService().
      throw new Exception(sMsg.toString());
    }
  }

  //-------------------------------------------------------------------------
  private synchronized void impl_verifyNoDoubleRegistration () throws Exception
  {
    // Only overlap between the two lists is rejected. A duplicate inside one list passes this
    // check.
    List<Class<?>> lMandatoryServices = mem_MandatoryServiceImports();
    List<Class<?>> lOptionalServices  = mem_OptionalServiceImports ();

    for (Class<?> aMandatory : lMandatoryServices)
    {
      if (lOptionalServices.contains(aMandatory))
        throw new Exception("["+m_sBundleName+"] : mandatory service '"+aMandatory+"' was also registered as optional one.");
    }
  }

  //-------------------------------------------------------------------------
  private void impl_registerLookup()
  {
    try
    {
      // Called last in start(), so lookups through the registry see a fully started activator.
      ServiceLookupRegistry.get().registerServiceLookup(this);
    }
    catch (Throwable ex)
    {
      LOG.error (ex.getMessage (), ex);
      ExceptionUtils.handleThrowable (ex);
      throw new RuntimeException (ex);
    }
  }

  //-------------------------------------------------------------------------
  private void impl_deregisterLookup()
  {
    try
    {
      // Also runs on a failed start(), where registration may never have happened.
      ServiceLookupRegistry.get().deregisterServiceLookup(this);
    }
    catch (Throwable ex)
    {
      LOG.error (ex.getMessage (), ex);
      ExceptionUtils.handleThrowable (ex);
      throw new RuntimeException (ex);
    }
  }

  //-------------------------------------------------------------------------
  private static boolean impl_isServiceInList (Class<?> aService, List<Class<?>> lList) throws Exception
  {
    // TODO remove me?
    boolean bIsInList = lList.contains(aService);
    // Class equality is identity, so a class of the same name from another class loader does not
    // match.
    return bIsInList;
  }

  //-------------------------------------------------------------------------
  private static Class<?>[] impl_convertServiceListToArray (List<Class<?>> lServices) throws Exception
  {
    int iCount = lServices.size();
    // A pre-sized array is filled in place. An empty list gives a zero-length array.
    Class<?>[] lArray = new Class[iCount];
    lServices.toArray(lArray);
    return lArray;
  }

  //-------------------------------------------------------------------------
  private static String impl_convertServiceListToString (List<Class<?>> lServices) throws Exception
  {
    StringBuffer sString      = new StringBuffer(256);
    boolean      bAddSeparator = false;

    for (Class<?> aService : lServices)
    {
      // Separator before every entry but the first: [a.B, c.D] becomes "a.B,c.D", and an empty
      // list gives "".
      if (bAddSeparator)
        sString.append(",");
      else
        bAddSeparator = true;

      sString.append(aService.getName());
    }

    return sString.toString();
  }

  //-------------------------------------------------------------------------
  private synchronized ActivatorCore mem_Impl() throws Exception
  {
    // Created once and kept across stop()/start() cycles. The binding is attached before the first
    // return, so core callbacks always reach this activator.
    if (m_aImpl == null)
    {
      m_aImpl = new ActivatorCore();
      m_aImpl.setBinding(new ActivatorCoreBinding());
    }

    return m_aImpl;
  }

  //-------------------------------------------------------------------------
  private synchronized List<Class<?>> mem_MandatoryServiceImports() throws Exception
  {
    // If listMandatoryServiceImports() throws, the field stays null and the next call runs the
    // listing again.
    if (m_aMandatoryServiceImports == null)
    {
      LOG.trace("["+m_sBundleName+"] : list mandatory service imports ...");

      // A Vector is used because it locks each access itself, and some callers read the list
      // outside the activator lock.
      List<Class<?>> lServices = new Vector<Class<?>>();
      listMandatoryServiceImports(lServices);

      LOG.trace("["+m_sBundleName+"] : mandatory = {"+impl_convertServiceListToString(lServices)+"}");
      m_aMandatoryServiceImports = lServices;
    }

    return m_aMandatoryServiceImports;
  }

  //-------------------------------------------------------------------------
  private synchronized List<Class<?>> mem_OptionalServiceImports() throws Exception
  {
    // A failed listing is retried on the next call, as with the mandatory list.
    if (m_aOptionalServiceImports == null)
    {
      LOG.trace("["+m_sBundleName+"] : list optional service imports ...");

      List<Class<?>> lServices = new Vector<Class<?>>();
      listOptionalServiceImports(lServices);

      LOG.trace("["+m_sBundleName+"] : optional = {"+impl_convertServiceListToString(lServices)+"}");
      m_aOptionalServiceImports = lServices;
    }

    return m_aOptionalServiceImports;
  }

  //-------------------------------------------------------------------------
  private synchronized List<Class<?>> mem_ServiceExports() throws Exception
  {
    if (m_aServiceExports == null)
    {
      // A Vector is used because registerService() adds to it outside the activator lock, and
      // Vector's own locking covers that add.
      m_aServiceExports = new Vector<Class<?>>();
    }

    return m_aServiceExports;
  }

  //-------------------------------------------------------------------------
  /**
   *  Forwards the callbacks of the ActivatorCore to this activator.
   */
  public class ActivatorCoreBinding
  	implements IActivatorCoreBinding
  {
    /**
     * method to implement the IActivatorCoreBinding interface.
     * Will be called from the ActivatorCore class whenever all mandatory
     * services are available and calls this class's activate method.
     */
    @Override
    public void inActivate() throws Exception
    {
      LOG.trace("["+m_sBundleName+"] binding : in activate");
      // Runs the subclass hook. Its exceptions propagate back to ActivatorCore.
      activate();
    }

    /**
     * method to implement the IActivatorCoreBinding interface.
     * Will be called from the ActivatorCore class whenever any mandatory
     * service gone and calls this class's deactivate method.
     */
    @Override
    public void inDeactivate() throws Exception
    {
      LOG.trace("["+m_sBundleName+"] binding : in deactivate");
      // Runs the subclass hook. Its exceptions propagate back to ActivatorCore.
      deactivate();
    }

    /**
     * method to implement the IActivatorCoreBinding interface.
     * Call this class's stop method if the missing service is mandatory.
     */
    @Override
    public void serviceIsUnavailable(Class<?> aService) throws Exception
    {
      // Losing an optional service changes nothing. Only a mandatory loss stops the whole
      // activator.
      boolean bIsMandatory = impl_isServiceInList(aService, mem_MandatoryServiceImports());
      // stop() returns at once if the activator is already inactive.
      if(bIsMandatory) stop(m_aBundleContext);
    }

    /**
     * method to implement the IActivatorCoreBinding interface.
     * Call this class's start method if all mandatory services are available.
     */
    @Override
    public void serviceIsAvailable(Class<?> aService) throws Exception
    {
      // This restarts the whole start() sequence, which is a no-op while the activator is still
      // marked active.
      boolean bAllAvailable = mem_Impl().allServciesAvailable();
      if(bAllAvailable) start(m_aBundleContext);
    }
  }// ActivatorCoreBinding

  //-------------------------------------------------------------------------
  private ActivatorCore  m_aImpl = null;
  /**
   * Assigned by start() and kept after stop().
   */
  private BundleContext  m_aBundleContext = null;
  private String         m_sBundleName    = null;
  /**
   * Guarded by this. It is the only guard against repeated start() and stop() calls.
   */
  private boolean        m_bIsActive      = false;

  private List<Class<?>> m_aMandatoryServiceImports = null;
  private List<Class<?>> m_aOptionalServiceImports  = null;
  private List<Class<?>> m_aServiceExports          = null;

  //-------------------------------------------------------------------------
  public static final Logger LOG = LogFactory.getSlfLog(ActivatorBase.class);

  //-------------------------------------------------------------------------
  private static final boolean VERIFY_SERVICE_INTEGRITY = true;
}
