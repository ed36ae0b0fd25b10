/*
 * Runs a bundle as a Spring application context. start(BundleContext) stores the OSGi context and
 * calls start(), which builds a custom bean factory, scans and refreshes the context, then walks
 * its singletons to export annotated beans as OSGi services and MBeans. The bean factory and the
 * configuration property source both reach back into the OSGi registry through getOsgiService,
 * which yields null until a BundleContext is stored. The lists registrations, mbeans and services
 * record what start exported; stop unregisters services and MBeans, destroys @ShutdownOrder beans
 * in ascending order, then closes the context.
 */
package com.calralia.office.tools.common.osgi.context;

import com.calralia.config.ConfigurationService;
import com.calralia.exception.OXException;
import com.calralia.office.tools.annotation.ConcreteService;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.annotation.ShutdownOrder;
import com.calralia.office.tools.logging.LogFactory;
import com.udojava.jmx.wrapper.JMXBeanWrapper;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.PropertySource;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Bundle activator of the newer bundles: a Spring context over the package the identificator
 * names. Its @RegisteredService beans are exported to the OSGi registry, its @ManagedResource beans
 * to the platform MBean server; @Autowired types that are no bean of the context come from the OSGi
 * registry, else from the @ConcreteService class of the requested interface.
 */
public class OsgiBundleContextAndActivator implements BundleActivator {

    private static final Logger LOG = LogFactory.getSlfLog(OsgiBundleContextAndActivator.class);

    /**
     * The @RegisteredService beans this bundle exported; filled by start().
     */
    protected final Collection<Object> services = new ArrayList<>();

    /**
     * Its name is both the base package scanned for beans and the prefix of every log and error
     * message.
     */
    private final IOsgiBundleContextIdentificator identificator;
    /**
     * Filled by registerServiceToOsgi and emptied by stop.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    /**
     * Names registered with the platform MBean server in start and unregistered in stop.
     */
    private final List<ObjectName> mbeans = new ArrayList<>();
    /**
     * Null until start(BundleContext); until then getOsgiService returns null, so OSGi lookups and
     * ConfigurationService properties are unavailable.
     */
    private BundleContext bundleContext;
    /**
     * Kept apart from context so that stop can destroy single beans by name.
     */
    private OsgiBeanFactory beanFactory;
    /**
     * Created in start(); stop and injectDependencies dereference it, so both need a successful
     * start first.
     */
    private AnnotationConfigApplicationContext context;

    public OsgiBundleContextAndActivator(IOsgiBundleContextIdentificator identificator) {
        this.identificator = identificator;
    }

    @Override
    public void start(BundleContext bundleCtx) throws Exception {
        // Must be set before start(), because registerServiceToOsgi and every OSGi lookup made
        // during refresh read it.
        bundleContext = bundleCtx;
        start();
        LOG.info("[{}] : bundle started, {} service(s) exported", identificator.getName(), services.size());
    }

    /**
     * Wraps every setup failure in an OXException that names the bundle.
     */
    public void start() throws OXException {
        try {
            beanFactory = new OsgiBeanFactory();
            // Runs before each bean's init callbacks, so an OsgiBundleContextAware bean already
            // holds this activator when its initialization runs.
            beanFactory.addBeanPostProcessor(new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) {
                    if (bean instanceof OsgiBundleContextAware)
                        ((OsgiBundleContextAware) bean).setApplicationContext(OsgiBundleContextAndActivator.this);
                    return bean;
                }
            });
            // Handing the custom factory to the context makes every autowiring of the scanned
            // beans go through doResolveDependency below.
            context = new AnnotationConfigApplicationContext(beanFactory);
            // Scanning and bean class loading use the class loader of this object's runtime class.
            context.setClassLoader(getClass().getClassLoader());
            // backs @ConditionalOnProperty with the host's settings
            context.getEnvironment().getPropertySources().addLast(new PropertySource<Object>("ConfigurationService") {
                @Override
                public Object getProperty(String name) {
                    // Looked up on every property request, so a ConfigurationService registered
                    // later is still used; a null result tells Spring the property is absent.
                    final ConfigurationService config = getOsgiService(ConfigurationService.class);
                    return (null != config) ? config.getProperty(name) : null;
                }
            });
            context.scan(identificator.getName());
            // Refresh instantiates the non-lazy singletons, so autowiring through OSGi,
            // @ConcreteService and ConfigurationService happens here.
            context.refresh();

            for (String name : context.getBeanDefinitionNames()) {
                // Other scopes are skipped, because asking the context for such a bean would build
                // a new instance just to inspect it.
                if (!beanFactory.getBeanDefinition(name).isSingleton())
                    continue;
                final Object bean = context.getBean(name);
                // findAnnotation also searches superclasses, interfaces and meta-annotations, so a
                // subclass of an annotated class is exported too.
                final RegisteredService registered = AnnotationUtils.findAnnotation(bean.getClass(), RegisteredService.class);
                if (null != registered) {
                    // A registeredClass left at void.class means the bean's own class. A bean of
                    // class A annotated with registeredClass = B.class is registered under B's
                    // name.
                    registerServiceToOsgi(bean, (registered.registeredClass() == void.class) ? bean.getClass() : registered.registeredClass());
                    // Only exported beans are listed; the size of this list is the count logged by
                    // start(BundleContext).
                    services.add(bean);
                }
                final ManagedResource managed = AnnotationUtils.findAnnotation(bean.getClass(), ManagedResource.class);
                if (null != managed) {
                    // A malformed objectName throws here and ends up in the OXException below.
                    final ObjectName objectName = new ObjectName(managed.objectName());
                    // The MBean server holds the JMXBeanWrapper, not the bean itself.
                    ManagementFactory.getPlatformMBeanServer().registerMBean(new JMXBeanWrapper(bean), objectName);
                    mbeans.add(objectName);
                }
            }
        } catch (Exception e) {
            // Anything thrown above, refresh included, is rethrown as OXException; services and
            // MBeans registered before the failure stay recorded in their lists.
            throw new OXException("[" + identificator.getName() + "] : bundle context could not be started", e);
        }
    }

    /**
     * Assumes start() has completed, since context and beanFactory are dereferenced below.
     */
    @Override
    public void stop(BundleContext bundleCtx) throws Exception {
        // Services are withdrawn before any bean is destroyed, so other bundles stop receiving
        // them first.
        for (ServiceRegistration<?> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already withdrawn by the framework
            }
        }
        registrations.clear();
        services.clear();
        // An exception from unregisterMBean leaves stop here, before beans are destroyed and the
        // context is closed.
        for (ObjectName objectName : mbeans)
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        mbeans.clear();

        // Beans with @ShutdownOrder are destroyed one at a time in ascending value, so values 2,
        // 1, 5 run as 1, 2, 5. destroySingleton removes each one, so context.close() only destroys
        // the beans that remain.
        Arrays.stream(context.getBeanNamesForAnnotation(ShutdownOrder.class))
              .sorted(Comparator.comparingInt(name -> context.findAnnotationOnBean(name, ShutdownOrder.class).value()))
              .forEach(beanFactory::destroySingleton);
        context.close();
        LOG.info("[{}] : bundle stopped", identificator.getName());
    }

    protected void registerServiceToOsgi(Object service, Class<?> clazz) {
        registerServiceToOsgi(service, clazz, null);
    }

    protected void registerServiceToOsgi(Object service, Class<?> clazz, Dictionary<String, ?> properties) {
        // Registered under the class name string; null properties registers the service without
        // service properties.
        registrations.add(bundleContext.registerService(clazz.getName(), service, properties));
    }

    /**
     * Autowires objects made with new and hands them this context when they are aware of it; no
     * init callbacks are run.
     */
    public void injectDependencies(Object... objects) {
        for (Object object : objects) {
            // autowireBean fills the object's autowired members through the custom factory, so
            // OSGi services and @ConcreteService classes are found just as for beans; the object
            // itself does not become a bean.
            context.getAutowireCapableBeanFactory().autowireBean(object);
            // Here awareness is set after injection, whereas for beans the post-processor sets it
            // before init.
            if (object instanceof OsgiBundleContextAware)
                ((OsgiBundleContextAware) object).setApplicationContext(this);
        }
    }

    private <T> T getOsgiService(Class<T> clazz) {
        // Before start(BundleContext), for example when start() is called directly, every lookup
        // yields null.
        if (null == bundleContext)
            return null;
        // getServiceReference picks one reference when several are registered, and returns null
        // when none is.
        final ServiceReference<?> reference = bundleContext.getServiceReference(clazz.getName());
        // The cast throws ClassCastException when the registered object is not a clazz.
        return (null != reference) ? clazz.cast(bundleContext.getService(reference)) : null;
    }

    /**
     * Resolves autowired types that are no bean of the context from the OSGi registry, else by the
     * @ConcreteService class of the requested type.
     */
    private class OsgiBeanFactory extends DefaultListableBeanFactory {

        @Override
        public Object doResolveDependency(DependencyDescriptor descriptor, String beanName, Set<String> autowiredBeanNames, TypeConverter typeConverter) {
            final Class<?> type = descriptor.getDependencyType();
            // Counts beans of the type, non-singletons included, without eager initialization; the
            // OSGi and @ConcreteService fallbacks apply only when the count is zero.
            if (getBeanNamesForType(type, true, false).length == 0) {
                final Object service = getOsgiService(type);
                // A registered OSGi service takes precedence over a @ConcreteService class.
                if (null != service)
                    return service;
                final ConcreteService concrete = type.getAnnotation(ConcreteService.class);
                // The definition is named after the concrete class's full name. On the next
                // request for the type a bean already exists, so the definition is not registered
                // twice.
                if (null != concrete)
                    registerBeanDefinition(concrete.clazz().getName(), new RootBeanDefinition(concrete.clazz()));
            }
            // With no bean, OSGi service or @ConcreteService, Spring's normal resolution decides,
            // and it fails for a required dependency.
            return super.doResolveDependency(descriptor, beanName, autowiredBeanNames, typeConverter);
        }
    }
}
