/*
 * Stand-in for the application server's shared library reference (the host is not available
 * here): a library name and its versions, a null version matching any. The three flags that the
 * library passes are accepted and not used by this stand-in.
 */
package jeus.service.library.shared;

public class SharedLibraryRef {

    final String name;

    final String specificationVersion;

    final String implementationVersion;

    public SharedLibraryRef(String name, String specificationVersion, String implementationVersion,
                            boolean flag1, boolean flag2, boolean flag3) {
        this.name = name;
        this.specificationVersion = specificationVersion;
        this.implementationVersion = implementationVersion;
    }
}
