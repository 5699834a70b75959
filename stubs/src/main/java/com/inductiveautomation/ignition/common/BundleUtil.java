// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.common;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/** Resource bundles by prefix: the key "Prefix.rest" is "rest" in the bundle added under "Prefix". */
public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();
    private final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    public void addBundle(String prefix, Class<?> relativeTo, String bundleName) {
        bundles.put(prefix, ResourceBundle.getBundle(relativeTo.getPackageName() + "." + bundleName,
                Locale.getDefault(), relativeTo.getClassLoader()));
    }

    /** The text for the key, or null where no bundle holds it. */
    public String getString(String key) {
        int dot = key.indexOf('.');
        ResourceBundle bundle = dot < 0 ? null : bundles.get(key.substring(0, dot));
        String name = key.substring(dot + 1);
        return bundle != null && bundle.containsKey(name) ? bundle.getString(name) : null;
    }
}
