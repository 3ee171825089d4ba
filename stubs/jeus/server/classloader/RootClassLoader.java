/*
 * Stand-in for the application server's root class loader (the host is not available here):
 * a URLClassLoader with only the members that this library calls.
 */
package jeus.server.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class RootClassLoader extends URLClassLoader {

    public RootClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void addClassPath(URL[] urls) {
        for (URL url : urls) {
            addURL(url);
        }
    }
}
