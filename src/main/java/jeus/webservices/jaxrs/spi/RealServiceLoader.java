package jeus.webservices.jaxrs.spi;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.servlet.ServletContext;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WebThread;
import jeus.servlet.loader.ContextLoader;

/**
 * Find and create a real service
 */
public class RealServiceLoader<S> {

    private static final Tracer TRACER = new Tracer(RealServiceLoader.class);

    private final Object RD_LOCK = new Object();

    private final Class<S> serviceClass;

    public RealServiceLoader(Class<S> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Find a real service using a computed classLoader.
     * 
     * @return A real service
     */
    public S getRealService() {
        ClassLoader classLoader = getClassLoader();
        return getRealService(classLoader);
    }

    /**
     * Return a computed classLoader. <br>
     * <br>
     * If the context classLoader of the current thread is not a
     * {@link ContextLoader} and the thread is a {@link WebThread}, the
     * classLoader of the current request's context is used instead.
     *
     * @return A computed classLoader
     */
    private ClassLoader getClassLoader() {
        Thread thread = Thread.currentThread();
        ClassLoader contextClassLoader = thread.getContextClassLoader();
        // A ContextLoader already carries its servlet context, so the current request is consulted
        // only when the thread's loader is something else.
        if (!(contextClassLoader instanceof ContextLoader)) {
            if (thread instanceof WebThread) {
                Object value = null;
                try {
                    // The request is read reflectively from WebThread's private field; a missing
                    // field or denied access surfaces as a RuntimeException rather than a silent
                    // fallback.
                    Field field = WebThread.class.getDeclaredField("currentRequest");
                    field.setAccessible(true);
                    value = field.get(thread);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                // Assumes a request is bound to the web thread; if the field is null this
                // cast-and-call throws a NullPointerException.
                contextClassLoader = ((HttpServletRequestImpl) value).getContext().getClassLoader();
            }
        }
        // If the thread is neither a ContextLoader holder nor a WebThread, the context loader is
        // returned as-is and may be null.
        return contextClassLoader;
    }

    /**
     * Actually create a real service.
     *
     * @param classLoader A classLoader
     * @return A real service
     */
    private S getRealService(ClassLoader classLoader) {
        S serviceInstance = null;
        if (classLoader instanceof ContextLoader) {
            ServletContext servletContext = ((ContextLoader) classLoader).getContext();
            String serviceProperty = serviceClass.getName();
            // The instance is cached per servlet context under the service interface's class name,
            // so each web application gets its own service.
            serviceInstance = serviceClass.cast(servletContext.getAttribute(serviceProperty));
            if (serviceInstance == null) {
                synchronized (RD_LOCK) {
                    // The attribute is re-read under the lock, so only the first thread creates and
                    // stores the instance; later ones take the cached one.
                    serviceInstance = serviceClass.cast(servletContext.getAttribute(serviceProperty));
                    if (serviceInstance == null) {
                        serviceInstance = newInstance(classLoader);
                        // Caches a null as well when no service was found, so the lookup repeats
                        // on the next call.
                        servletContext.setAttribute(serviceProperty, serviceInstance);
                    }
                }
            }
        } else {
            // Outside a web context nothing is cached; each call creates a fresh instance.
            synchronized (RD_LOCK) {
                serviceInstance = newInstance(classLoader);
            }
        }
        return serviceInstance;
    }

    /**
     * Find and load a real service class in a given {@link ClassLoader}
     *
     * @param realServiceClassName Full-qualified class name of a real service
     * @param classLoader Target {@link ClassLoader} which loads a real service
     * @return {@code S} type real service instance
     */
    public S getRealService(String realServiceClassName, ClassLoader classLoader) {
        S service = null;
        try {
            Class<?> clazz = classLoader.loadClass(realServiceClassName);
            // Any failure, including a class that is not an S, is only traced and yields null.
            service = serviceClass.cast(clazz.newInstance());

        } catch (Exception ex) {
            if (TRACER.isTraceEnabled()) {
                TRACER.trace("classLoader=" + classLoader, ex);
            }
        }
        return service;
    }

    /**
     * Create a real service instance
     *
     * @param classLoader A classLoader
     * @return a new service instance
     */
    private S newInstance(ClassLoader classLoader) {
        Object service = findRealService(classLoader);
        // If no service is found, load the shared jax-rs libraries and look again
        if (service == null && SharedLibraryLoader.loadLibrary(classLoader)) {
            service = findRealService(classLoader);
        }
        return service != null ? serviceClass.cast(service) : null;
    }

    /**
     * Find a real service through {@link ServiceLoader}, skipping
     * {@link VirtualProxy} implementations
     *
     * @param classLoader A classLoader
     * @return A found real service
     */
    private Object findRealService(ClassLoader classLoader) {
        Class<?> serviceClass = null;
        try {
            // The service interface is loaded through the target loader so that ServiceLoader
            // matches providers against the same Class the application sees; otherwise the
            // caller's copy is used.
            serviceClass = classLoader.loadClass(this.serviceClass.getName());
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            serviceClass = this.serviceClass;
        }
        Object service = null;
        ServiceLoader<?> serviceLoader = ServiceLoader.load(serviceClass, classLoader);
        Iterator<?> iter = serviceLoader.iterator();
        while (iter.hasNext()) {
            try {
                Object srvc = iter.next();
                // VirtualProxy entries are skipped so that a proxy never resolves to itself; only
                // the first non-proxy provider is returned.
                if (srvc instanceof VirtualProxy) {
                    continue;
                }
                // Found a service instance
                service = srvc;
                break;

            } catch (ServiceConfigurationError err) {
                if (TRACER.isTraceEnabled()) {
                    TRACER.trace(err.getMessage(), err);
                }
            }
        }
        return service;
    }

    /**
     * Find the class file of a real service as resource
     *
     * @param classLoader A classLoader
     * @return The class file resource of a found real service
     */
    public URL findRealServiceAsResource(ClassLoader classLoader) {
        URL resource = null;
        Object service = findRealService(classLoader);
        if (service != null) {
            // For example a.b.Impl maps to the resource name a/b/Impl.class.
            String classnameAsResource = service.getClass().getName().replace('.', '/') + ".class";
            resource = classLoader.getResource(classnameAsResource);
        }
        return resource;
    }
}
