/*
 * Stand-in for the application server's web application class loader (the host is not available
 * here): an ArchiveClassLoader that holds its web application's ServletContext.
 */
package jeus.servlet.loader;

import java.net.URL;

import javax.servlet.ServletContext;

import jeus.service.archive.ArchiveClassLoader;

public class ContextLoader extends ArchiveClassLoader {

    private final ServletContext context;

    public ContextLoader(URL[] urls, ClassLoader parent, ServletContext context) {
        super(urls, parent);
        this.context = context;
    }

    public ServletContext getContext() {
        return context;
    }
}
