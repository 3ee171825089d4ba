/*
 * Stand-in for the application server's class path entry (the host is not available here):
 * the path of one jar or class folder of a shared library.
 */
package jeus.service.library;

public class ClassPathEntry {

    private final String path;

    public ClassPathEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
