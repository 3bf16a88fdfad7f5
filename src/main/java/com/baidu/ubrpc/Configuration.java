package com.baidu.ubrpc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service settings, read once from the classpath resource rpc.properties. Keys are
 * "service.property", e.g. "Qsort.rpc.service.servers".
 */
public class Configuration {
    private static Log LOG = LogFactory.getLog(Configuration.class);
    Properties properties = new Properties();

    public boolean contains(String service, String key) {
        return properties.containsKey(service + "." + key);
    }

    /**
     * Returns null when the property is not set.
     */
    public String getServiceProperty(String service, String key) {
        return properties.getProperty(service + "." + key);
    }

    public String getServiceProperty(String service, String key, String defaultValue) {
        return properties.getProperty(service + "." + key, defaultValue);
    }

    public int getServicePropertyInt(String service, String key, int defaultValue) {
        String value = getServiceProperty(service, key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static class Factory {
        private static Configuration conf = null;

        /**
         * Every client shares one instance. Without rpc.properties it stays empty, so each
         * client reports its service as missing.
         */
        public static synchronized Configuration getConf() {
            if (conf == null) {
                conf = new Configuration();
                InputStream in = Configuration.class.getClassLoader().getResourceAsStream("rpc.properties");
                if (in == null) {
                    LOG.error("rpc.properties not found on the classpath");
                    return conf;
                }
                try {
                    conf.properties.load(in);
                    in.close();
                } catch (IOException e) {
                    LOG.error("read rpc.properties failed: " + e.getMessage());
                }
            }
            return conf;
        }
    }
}
