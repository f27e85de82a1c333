/*
 * Loads configuration.properties from the class path once, when the class is first used, and
 * exposes its defaultUserRole setting as a static field.
 */
package com.fensalor.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 门户配置 (configuration.properties)
 */
public class ConfigurationUtil {

    /**
     * Null when the file has no defaultUserRole key.
     */
    public static String defaultUserRole;

    static {
        Properties properties = new Properties();
        try (InputStream in = ConfigurationUtil.class.getResourceAsStream("/configuration.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        defaultUserRole = properties.getProperty("defaultUserRole");
    }
}
