/*
 * Stand-in for HotOA's platform library (hotlong.hotkm.base), which no registry serves:
 * HotOA's settings, read from hotkm.properties on the class path. A JVM system property
 * of the same name overrides the file.
 */
package hotlong.hotkm.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HotKMGlobals {

    private static final Properties properties = new Properties();

    static {
        try (InputStream in = HotKMGlobals.class.getResourceAsStream("/hotkm.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getHotKMProperty(String name) {
        return System.getProperty(name, properties.getProperty(name));
    }
}
