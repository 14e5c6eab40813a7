/*
 * Stand-in for the controller platform's resource helper: loads the properties bundle that
 * lies beside a class.
 */
package com.hp.util;

import java.util.ResourceBundle;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static ResourceBundle getBundledResource(Class<?> c, String baseName) {
        return ResourceBundle.getBundle(c.getPackageName() + "." + baseName, java.util.Locale.ROOT,
                c.getClassLoader());
    }
}
