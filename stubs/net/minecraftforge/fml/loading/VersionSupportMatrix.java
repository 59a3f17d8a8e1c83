// Stand-in for Forge's loader, which supplies this class at run time: version aliases by key.
package net.minecraftforge.fml.loading;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class VersionSupportMatrix {
    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    private VersionSupportMatrix() {}

    private static void add(String key, String version) {
        VERSIONS.put(key, version);
    }

    public static Optional<String> get(String key) {
        return Optional.ofNullable(VERSIONS.get(key));
    }
}
