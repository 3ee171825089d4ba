/*
 * Stand-in for the application server's shared library manager (the host is not available here).
 * It reads the shared library folder named by the system property "shared.library.dir", laid out
 * as <folder>/<library name>/<specification version>/<implementation version>/, each jar or
 * folder in the last one being one class path entry of that library.
 */
package jeus.service.library.shared;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jeus.service.library.ClassPathEntry;

public class SharedLibraryManager {

    public static final String FOLDER_PROPERTY = "shared.library.dir";

    private static final SharedLibraryManager INSTANCE = new SharedLibraryManager();

    /** Class path entries by "name/specification version/implementation version". */
    private final Map<String, List<ClassPathEntry>> libraries = new TreeMap<>();

    public static SharedLibraryManager getInstance() {
        return INSTANCE;
    }

    public synchronized void refresh() {
        libraries.clear();
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null) {
            return;
        }
        for (File name : list(new File(folder), File::isDirectory)) {
            for (File specification : list(name, File::isDirectory)) {
                for (File implementation : list(specification, File::isDirectory)) {
                    List<ClassPathEntry> entries = new ArrayList<>();
                    for (File entry : list(implementation, f -> f.isDirectory() || f.getName().endsWith(".jar"))) {
                        entries.add(new ClassPathEntry(entry.getPath()));
                    }
                    libraries.put(name.getName() + "/" + specification.getName() + "/" + implementation.getName(), entries);
                }
            }
        }
    }

    public synchronized List<ClassPathEntry> getClassPathEntries(SharedLibraryRef ref) {
        for (Map.Entry<String, List<ClassPathEntry>> library : libraries.entrySet()) {
            String[] key = library.getKey().split("/");
            if (key[0].equals(ref.name) && matches(ref.specificationVersion, key[1])
                    && matches(ref.implementationVersion, key[2])) {
                return new ArrayList<>(library.getValue());
            }
        }
        return Collections.emptyList();
    }

    private static boolean matches(String wanted, String version) {
        return wanted == null || wanted.equals(version);
    }

    private static List<File> list(File folder, FileFilter filter) {
        File[] files = folder.listFiles(filter);
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
