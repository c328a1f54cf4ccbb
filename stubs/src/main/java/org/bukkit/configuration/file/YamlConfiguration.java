/*
 * Stand-in for Bukkit's YamlConfiguration, on SnakeYAML: loadConfiguration reads a file (an empty,
 * missing or broken one gives an empty tree, the error logged) and save writes it in block style.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // A top level that is not a map, such as a bare list or scalar, leaves the tree empty
            // with nothing logged, where Bukkit reports an invalid configuration.
            if (new Yaml().load(reader) instanceof Map<?, ?> root) config.map.putAll(normalize(root));
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** SnakeYAML may give numbers or booleans as keys; the tree keeps them as strings. */
    private static Map<String, Object> normalize(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((k, v) -> result.put(String.valueOf(k), normalizeValue(v)));
        return result;
    }

    private static Object normalizeValue(Object v) {
        if (v instanceof Map<?, ?> m) return normalize(m);
        if (v instanceof List<?> l) {
            List<Object> list = new ArrayList<>();
            for (Object o : l) list.add(normalizeValue(o));
            return list;
        }
        return v;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (!map.isEmpty()) new Yaml(options).dump(map, writer);
        }
    }
}
