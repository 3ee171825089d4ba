/*
 * Stand-in for the application server's archive class loader (the host is not available here):
 * a URLClassLoader with only the members that this library calls.
 */
package jeus.service.archive;

import java.net.URL;
import java.net.URLClassLoader;

public class ArchiveClassLoader extends URLClassLoader {

    public ArchiveClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public URL[] getClassPathAsUrl() {
        return getURLs();
    }

    public void addNewArchive(URL url) {
        addURL(url);
    }
}
