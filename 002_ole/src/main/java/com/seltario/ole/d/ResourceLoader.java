package com.seltario.ole.d;

import java.io.InputStream;

/**
 * Loads resources from the class path.
 */
public class ResourceLoader {

    /**
     * @return the named resource, or null where the class path has none
     */
    public static InputStream load(String name) {
        return ResourceLoader.class.getClassLoader().getResourceAsStream(name);
    }
}
