/*
 * Stand-in for the application server's request thread (the host is not available here): a Thread
 * bound to one request, kept in the private field currentRequest that this library reads.
 */
package jeus.servlet.engine;

public class WebThread extends Thread {

    private final HttpServletRequestImpl currentRequest;

    public WebThread(HttpServletRequestImpl currentRequest, Runnable task) {
        super(task);
        this.currentRequest = currentRequest;
    }
}
