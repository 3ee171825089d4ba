/*
 * Stand-in for the application server's request (the host is not available here): it carries
 * only the ServletContext of the web application that the request belongs to.
 */
package jeus.servlet.engine;

import javax.servlet.ServletContext;

public class HttpServletRequestImpl {

    private final ServletContext context;

    public HttpServletRequestImpl(ServletContext context) {
        this.context = context;
    }

    public ServletContext getContext() {
        return context;
    }
}
