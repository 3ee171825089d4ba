package jeus.webservices.jaxrs.spi;

/**
 * A proxy standing in for a real subject
 */
public interface VirtualProxy<T> {

    /**
     * Return a real subject
     *
     * @return Actual subject
     */
    T getRealSubject();
}
