package jeus.webservices.jaxrs.spi;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import jeus.server.classloader.RootClassLoader;
import jeus.service.archive.ArchiveClassLoader;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;

/**
 * Loads the jax-rs shared libraries into a class loader
 *
 */
public class SharedLibraryLoader {

    private static final Tracer TRACER = new Tracer(SharedLibraryLoader.class);

    /***********************************************************************
    * The default jaxrs servlet adaptor class name.
    **********************************************************************/
    private static final String DEFAULT_CLASSNAME = "jeus.webservices.jaxrs.servlet.ServletAdaptor";

    private static final String JEUS_JAXRS_LIB_NAME = "jeus-jaxrs";

    private static final String JAXRS_LIB_NAME = "jax-rs";

    private static final String JAXRS_SPEC_VERSION = "2.1.6";

    private static final String JAXRS_IMPL_VERSION = "2.29.1";

    /**
     * Load a shared library in a given {@link ClassLoader}
     *
     * @param classLoader Target {@link ClassLoader} which called to load
     * a library
     * @return {@code true} if a library successfully loaded.
     * otherwise {@code false}
     */
    public static boolean loadLibrary(ClassLoader classLoader) {
        // If the servlet adaptor class is already visible, the libraries are treated as present
        // and nothing is added.
        Class<?> servletAdaptor = loadClassWithoutException(DEFAULT_CLASSNAME, classLoader);
        if (servletAdaptor != null) {
            return true;
        }

        boolean isLoaded = false;
        if (classLoader instanceof ArchiveClassLoader) {
            // Both libraries must load; the second is skipped if the first fails, and the first
            // library's entries stay in the loader even when the second fails.
            isLoaded = loadLibrary(JEUS_JAXRS_LIB_NAME, null, null, (ArchiveClassLoader) classLoader)
                    && loadLibrary(JAXRS_LIB_NAME, JAXRS_SPEC_VERSION, JAXRS_IMPL_VERSION, (ArchiveClassLoader) classLoader);
        } else if (classLoader instanceof RootClassLoader) {
            isLoaded = loadLibrary(JEUS_JAXRS_LIB_NAME, null, null, (RootClassLoader) classLoader)
                    && loadLibrary(JAXRS_LIB_NAME, JAXRS_SPEC_VERSION, JAXRS_IMPL_VERSION, (RootClassLoader) classLoader);
        }
        if (isLoaded && TRACER.isTraceEnabled()) {
            TRACER.dump("'" + JEUS_JAXRS_LIB_NAME + "' and '" + JAXRS_LIB_NAME + "' are loaded by: " + classLoader);
        }
        return isLoaded;
    }

    private static Class<?> loadClassWithoutException(String className, ClassLoader classLoader) {
        Class<?> clazz = null;
        try {
            clazz = classLoader.loadClass(className);
        } catch (ClassNotFoundException ignored) {
        }
        return clazz;
    }

    /**
     * Load a shared library in a given {@link ArchiveClassLoader}
     *
     * @param libraryName Source library name
     * @param specificationVersion Specification version of a library
     * @param implementationVersion Implementation version of a library
     * @param archiveClassLoader Target {@link ArchiveClassLoader}
     * @return {@code true} if a library successfully loaded.
     * otherwise {@code false}
     */
    private static boolean loadLibrary(String libraryName, String specificationVersion, String implementationVersion,
                                       ArchiveClassLoader archiveClassLoader) {

        SharedLibraryManager sharedLibraryManager = SharedLibraryManager.getInstance();

        // Refreshes the manager before the lookup so that recently deployed libraries are found.
        sharedLibraryManager.refresh();
        // Null versions leave the version unconstrained for the jeus-jaxrs reference; jax-rs is
        // pinned to specific spec and implementation versions.
        SharedLibraryRef sharedLibraryRef = new SharedLibraryRef(libraryName, specificationVersion,
                implementationVersion, false, false, false);
        try {
            List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(sharedLibraryRef);
            if (entries == null || entries.isEmpty()) {
                return false;
            }
            List<URL> urls = Arrays.asList(archiveClassLoader.getClassPathAsUrl());
            for(ClassPathEntry entry : entries) {
                URL url = new File(entry.getPath()).toURI().toURL();
                // Entries already on the loader's class path are skipped so that repeated calls do
                // not add duplicates.
                if (!urls.contains(url)) {
                    archiveClassLoader.addNewArchive(url);
                }
            }
            return true;

        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Load a shared library in a given {@link RootClassLoader}
     *
     * @param libraryName Source library name
     * @param specificationVersion Specification version of a library
     * @param implementationVersion Implementation version of a library
     * @param rootClassLoader Target {@link RootClassLoader}
     * @return {@code true} if a library successfully loaded.
     * otherwise {@code false}
     */
    private static boolean loadLibrary(String libraryName, String specificationVersion, String implementationVersion, RootClassLoader rootClassLoader) {
        SharedLibraryManager sharedLibraryManager = SharedLibraryManager.getInstance();
        sharedLibraryManager.refresh();
        SharedLibraryRef sharedLibraryRef = new SharedLibraryRef(libraryName, specificationVersion, implementationVersion, false, false, false);
        try {
            List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(sharedLibraryRef);
            if (entries == null || entries.isEmpty()) {
                return false;
            }
            List<URL> urls = Arrays.asList(rootClassLoader.getURLs());
            // addClassPath takes an array, so one single-slot array is reused for each entry.
            URL[] url = new URL[1];

            for(ClassPathEntry entry : entries) {
                url[0] = new File(entry.getPath()).toURI().toURL();
                if (!urls.contains(url[0])) {
                    rootClassLoader.addClassPath(url);
                }
            }
            // Returns true even when every entry was already present.
            return true;

        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
