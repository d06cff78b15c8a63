package com.fenrinex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.Reader;

public class YamlConfig {

    JsonNode config;

    public YamlConfig(Reader configReader) throws IOException {
        if (configReader == null) {
            config = null;
        } else {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            config = mapper.readTree(configReader);
        }
    }

    public JsonNode getRoot() {
        return config;
    }

    /**
     * Look for value by path. First try to retreive it from env (like ORG1.SCHEME), if there is no such
     * variable then from config.
     * @param tClass Type of requested value
     * @param path JSON pointer starting with "/", or a field name to search for in the config
     * @param def Default value
     * @param <T> Type of requested value
     * @return the found value converted to the requested type, or the default value
     */
    public <T>T getValue(Class<T> tClass, String path, T def) {

        String s = System.getenv(path);
        if (s == null) {
            if (config == null)
                return def;
            JsonNode v;
            if (path.startsWith("/"))
                v = config.at(path);
            else
                v = config.findPath(path);
            if (v.isMissingNode()) {
                return def;
            }
            s = v.asText();
        }

        if (tClass == String.class) {
            return (T)s;
        } else if (tClass == Boolean.class) {
            return (T)new Boolean(s);
        } else if (tClass == Integer.class) {
            return (T)Integer.valueOf(s);
        } else
            throw new InternalError(String.format("Unable to cast setting to %s", tClass.getSimpleName()));
    }
}
