/*
 * Drives a RealServiceLoader for the JAX-RS RuntimeDelegate from three different context class
 * loaders and prints what each call returns. It first sets the shared library folder property,
 * creates the empty jeus-jaxrs class folder and turns on FINEST logging for the spi logger. A web
 * application's ContextLoader serves as the context loader for two calls, whose results are
 * compared by identity. A WebThread bound to that application's context then makes a third call
 * while the main thread holds the server loader. A RootClassLoader outside any web application
 * makes two more calls, and lookups by class name finish the run.
 */
package jeus.webservices.jaxrs.spi;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.ext.RuntimeDelegate;

import org.eclipse.jetty.servlet.ServletContextHandler;

import jeus.server.classloader.RootClassLoader;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WebThread;
import jeus.servlet.loader.ContextLoader;

/**
 * Plays the application server's part: one web application, a request thread and the server's
 * root loader, each asking for the real JAX-RS RuntimeDelegate.
 * Arguments: the shared library folder, then an optional path to build a URI from.
 */
public class Example {

    private static final Logger SPI_LOGGER = Logger.getLogger("jeus.webservices.jaxrs.spi");

    public static void main(String[] args) throws Exception {
        // args[0] is required, so an empty args array fails here with
        // ArrayIndexOutOfBoundsException; only args[1] has a default.
        String path = args.length > 1 ? args[1] : "greetings/hello";
        // The shared library manager reads this property when it refreshes, so it must be set
        // before the first lookup.
        System.setProperty(SharedLibraryManager.FOLDER_PROPERTY, args[0]);
        // The server's own jeus-jaxrs library, stood in by an empty class folder
        new File(args[0], "jeus-jaxrs/1.0/1.0/classes").mkdirs();
        SPI_LOGGER.setLevel(Level.FINEST);

        ClassLoader serverLoader = Example.class.getClassLoader();
        RealServiceLoader<RuntimeDelegate> loader = new RealServiceLoader<>(RuntimeDelegate.class);

        ServletContextHandler handler = new ServletContextHandler();
        ServletContext context = handler.getServletContext();
        // The loader has no URLs of its own, so provider classes resolve through the server
        // loader. The ServletContext ties the loader to this one web application.
        ContextLoader webAppLoader = new ContextLoader(new URL[0], serverLoader, context);
        handler.setClassLoader(webAppLoader);

        Thread.currentThread().setContextClassLoader(webAppLoader);
        RuntimeDelegate first = loader.getRealService();
        System.out.println("web application: " + first);
        System.out.println("second call, same cached instance: " + (loader.getRealService() == first));

        // A one-slot array lets the lambda return its result, because a lambda can only capture
        // effectively final locals.
        RuntimeDelegate[] fromWebThread = new RuntimeDelegate[1];
        // A new Thread inherits its creator's context loader. Switching to the server loader first
        // means the WebThread does not start with the application's loader.
        Thread.currentThread().setContextClassLoader(serverLoader);
        WebThread webThread = new WebThread(new HttpServletRequestImpl(context),
                () -> fromWebThread[0] = loader.getRealService());
        webThread.start();
        // join() makes the lambda's write to fromWebThread visible before it is read below.
        webThread.join();
        System.out.println("web thread, same cached instance: " + (fromWebThread[0] == first));
        System.out.println("URI built by it: " + first.createUriBuilder().scheme("http").host("localhost").path(path).build());
        System.out.println("resource: " + loader.findRealServiceAsResource(webAppLoader));

        // This RootClassLoader belongs to no web application and has no URLs. The two calls below
        // are compared to see whether each one creates its own instance.
        Thread.currentThread().setContextClassLoader(new RootClassLoader(new URL[0], serverLoader));
        RuntimeDelegate outside = loader.getRealService();
        RuntimeDelegate again = loader.getRealService();
        System.out.println("outside a web application: " + outside + ", then " + again
                + " (fresh instance: " + (outside != again) + ")");

        String className = first.getClass().getName();
        System.out.println("by name " + className + ": " + loader.getRealService(className, webAppLoader));
        // The test suite expects null for a name that no class has.
        System.out.println("by name no.such.Delegate: " + loader.getRealService("no.such.Delegate", webAppLoader));
    }
}
