/*
 * Tests RealServiceLoader with class loaders built over temporary folders whose META-INF/services
 * file names Greeter providers. Before each getRealService call, a test sets the thread's context
 * loader, either through callOn or directly. restore puts the parent loader back and clears the
 * shared library property, so no state leaks between tests. The expected behaviour is as follows.
 * Outside a web application, proxies are skipped and every call creates a new service. Inside one,
 * a single instance is cached in the ServletContext and shared by concurrent callers and by
 * WebThreads. The shared library fallback adds entries once. Lookups by name or as a resource
 * return null on a miss.
 */
package jeus.webservices.jaxrs.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jeus.server.classloader.RootClassLoader;
import jeus.service.archive.ArchiveClassLoader;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WebThread;
import jeus.servlet.loader.ContextLoader;

public class RealServiceLoaderTest {

    public interface Greeter {
    }

    /**
     * This provider is listed ahead of RealGreeter. Because it is a VirtualProxy, it must not be
     * the service returned.
     */
    public static class ProxyGreeter implements Greeter, VirtualProxy<Greeter> {
        @Override
        public Greeter getRealSubject() {
            return null;
        }
    }

    public static class RealGreeter implements Greeter {
    }

    /**
     * The 300 ms sleep keeps the first creation running while the second thread arrives, so a
     * cache that created the service twice would yield two different objects.
     */
    public static class SlowGreeter extends RealGreeter {
        public SlowGreeter() throws InterruptedException {
            Thread.sleep(300);
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * This loader is the parent of every loader built here. The temporary folders hold only
     * services files, so the provider classes themselves load through it.
     */
    private final ClassLoader parent = getClass().getClassLoader();

    /**
     * JUnit creates a new test instance for each test method, so no cached service carries over
     * between tests.
     */
    private final RealServiceLoader<Greeter> loader = new RealServiceLoader<>(Greeter.class);

    @After
    public void restore() {
        Thread.currentThread().setContextClassLoader(parent);
        System.clearProperty(SharedLibraryManager.FOLDER_PROPERTY);
    }

    /** A class folder whose services file lists the given providers of Greeter, in order. */
    private File providers(File folder, Class<?>... classes) throws IOException {
        // For Greeter this resolves to
        // META-INF/services/jeus.webservices.jaxrs.spi.RealServiceLoaderTest$Greeter, because
        // getName() uses $ for nested classes.
        File services = new File(folder, "META-INF/services/" + Greeter.class.getName());
        services.getParentFile().mkdirs();
        StringBuilder names = new StringBuilder();
        for (Class<?> clazz : classes) {
            // The file holds one fully qualified name per line, in the order the classes were
            // passed.
            names.append(clazz.getName()).append('\n');
        }
        Files.write(services.toPath(), names.toString().getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    private static URL url(File file) throws MalformedURLException {
        return file.toURI().toURL();
    }

    private Greeter callOn(ClassLoader contextLoader) {
        // The context loader is left set on the calling thread afterwards; restore resets it after
        // each test.
        Thread.currentThread().setContextClassLoader(contextLoader);
        return loader.getRealService();
    }

    private ContextLoader webApplication(ServletContextHandler handler, Class<?> provider) throws IOException {
        URL[] urls = {url(providers(temp.newFolder(), provider))};
        ContextLoader webAppLoader = new ContextLoader(urls, parent, handler.getServletContext());
        // The link runs both ways: the loader holds the handler's ServletContext, and the handler
        // uses the loader as its class loader.
        handler.setClassLoader(webAppLoader);
        return webAppLoader;
    }

    @Test
    public void outsideWebApplicationSkipsProxiesAndCreatesAFreshService() throws Exception {
        URLClassLoader plain = new URLClassLoader(new URL[] {url(providers(temp.newFolder(), ProxyGreeter.class, RealGreeter.class))}, parent);
        Greeter first = callOn(plain);
        assertTrue(first instanceof RealGreeter);
        // Outside a web application there is no cache, so a second call must return a different
        // object.
        assertNotSame(first, callOn(plain));
    }

    @Test
    public void webApplicationCachesOneServiceForConcurrentFirstCalls() throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        ContextLoader webAppLoader = webApplication(handler, SlowGreeter.class);
        Greeter[] found = new Greeter[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            int slot = i;
            // slot is a copy of i, because the loop variable is not effectively final and cannot
            // be captured.
            threads[i] = new Thread(() -> found[slot] = loader.getRealService());
            // Each worker thread needs its own context loader. callOn would set it only on the
            // main thread.
            threads[i].setContextClassLoader(webAppLoader);
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        ServletContext context = handler.getServletContext();
        assertTrue(found[0] instanceof SlowGreeter);
        assertSame(found[0], found[1]);
        // The cached service is stored as a ServletContext attribute under the Greeter interface's
        // class name.
        assertSame(found[0], context.getAttribute(Greeter.class.getName()));
        assertSame(found[0], callOn(webAppLoader));
    }

    @Test
    public void webThreadUsesTheLoaderOfItsRequestsContext() throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        Greeter cached = callOn(webApplication(handler, RealGreeter.class));
        Greeter[] found = new Greeter[1];
        // Resetting the main thread first means the WebThread inherits the parent loader. Any
        // match with the cached service must therefore come through the request's ServletContext.
        Thread.currentThread().setContextClassLoader(parent);
        WebThread webThread = new WebThread(new HttpServletRequestImpl(handler.getServletContext()),
                () -> found[0] = loader.getRealService());
        webThread.start();
        webThread.join();
        assertTrue(cached instanceof RealGreeter);
        assertSame(cached, found[0]);
    }

    /** jeus-jaxrs as an empty class folder; jax-rs 2.1.6/2.29.1 with the provider, beside another version without. */
    private URL[] sharedLibraries() throws IOException {
        File folder = temp.newFolder();
        // Each call points the property at a fresh folder, so earlier libraries are not visible.
        System.setProperty(SharedLibraryManager.FOLDER_PROPERTY, folder.getPath());
        File jeusJaxrs = new File(folder, "jeus-jaxrs/1.0/1.0/classes");
        jeusJaxrs.mkdirs();
        new File(folder, "jax-rs/2.0/2.0/classes").mkdirs();
        File jaxrs = providers(new File(folder, "jax-rs/2.1.6/2.29.1/classes"), RealGreeter.class);
        // Only the jeus-jaxrs folder and jax-rs 2.1.6/2.29.1, in that order, are expected to be
        // added. The 2.0 folder must not appear.
        return new URL[] {url(jeusJaxrs), url(jaxrs)};
    }

    /** The fallback finds the provider, and a second load adds none of the entries again. */
    private void assertFallbackAddsLibrariesOnce(URLClassLoader target, List<URL> added) throws IOException {
        URL[] libraries = sharedLibraries();
        // The first lookup has to reach the provider through the libraries that the fallback adds
        // to the target loader.
        assertTrue(callOn(target) instanceof RealGreeter);
        // The second load still reports true. The equality check below shows it added no URL a
        // second time; if it had, added would contain duplicates.
        assertTrue(SharedLibraryLoader.loadLibrary(target));
        assertEquals(Arrays.asList(libraries), added);
    }

    @Test
    public void fallbackAddsSharedLibrariesOnceToAnArchiveClassLoader() throws Exception {
        List<URL> added = new ArrayList<>();
        // This subclass records each URL it receives and then calls super, so the loader still
        // gains the archive.
        assertFallbackAddsLibrariesOnce(new ArchiveClassLoader(new URL[0], parent) {
            @Override
            public void addNewArchive(URL url) {
                added.add(url);
                super.addNewArchive(url);
            }
        }, added);
    }

    @Test
    public void fallbackAddsSharedLibrariesOnceToARootClassLoader() throws Exception {
        List<URL> added = new ArrayList<>();
        // RootClassLoader receives its entries as an array through addClassPath, so the whole
        // array is recorded.
        assertFallbackAddsLibrariesOnce(new RootClassLoader(new URL[0], parent) {
            @Override
            public void addClassPath(URL[] urls) {
                added.addAll(Arrays.asList(urls));
                super.addClassPath(urls);
            }
        }, added);
    }

    @Test
    public void fallbackWithoutLibrariesOrWithAVisibleAdaptorAddsNothing() throws Exception {
        System.setProperty(SharedLibraryManager.FOLDER_PROPERTY, temp.newFolder().getPath());
        RootClassLoader root = new RootClassLoader(new URL[0], parent);
        // With an empty library folder, no provider is found and the lookup returns null.
        assertNull(callOn(root));
        assertFalse(SharedLibraryLoader.loadLibrary(root));

        sharedLibraries();
        ArchiveClassLoader adaptorVisible = new ArchiveClassLoader(new URL[0], parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // Answering the ServletAdaptor name with a class makes the adaptor look visible.
                // loadLibrary is then expected to report true while adding no URLs, even though
                // libraries exist.
                return name.equals("jeus.webservices.jaxrs.servlet.ServletAdaptor") ? Object.class : super.findClass(name);
            }
        };
        assertTrue(SharedLibraryLoader.loadLibrary(adaptorVisible));
        assertEquals(0, adaptorVisible.getURLs().length);
    }

    @Test
    public void byNameGivesTheServiceOrNull() {
        assertTrue(loader.getRealService(RealGreeter.class.getName(), parent) instanceof RealGreeter);
        assertNull(loader.getRealService("no.such.Greeter", parent));
        // Object exists but is not a Greeter, so the lookup yields null.
        assertNull(loader.getRealService(Object.class.getName(), parent));
    }

    @Test
    public void resourceIsTheProvidersClassFileOrNull() throws Exception {
        URLClassLoader withProvider = new URLClassLoader(new URL[] {url(providers(temp.newFolder(), RealGreeter.class))}, parent);
        // The expected value is the parent's URL for the provider's class file, found at
        // jeus/webservices/jaxrs/spi/RealServiceLoaderTest$RealGreeter.class.
        assertEquals(parent.getResource(RealGreeter.class.getName().replace('.', '/') + ".class"),
                loader.findRealServiceAsResource(withProvider));
        assertNull(loader.findRealServiceAsResource(new URLClassLoader(new URL[0], parent)));
    }
}
