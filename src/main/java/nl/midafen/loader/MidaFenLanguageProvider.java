/*
 * Scans the Forge mods directory once, when the first instance of this language provider is
 * constructed. It reads each jar's META-INF/mods.toml with regular expressions to learn whether
 * MineColonies and JourneyMap declared as 1.20.1-6.0.2 are both installed. Only when both are
 * found does it reflectively call the non-public static VersionSupportMatrix.add with
 * "mod.journeymap" and "6.0.2". The IModLanguageProvider hooks do nothing, so construction is the
 * only trigger. Failures at every stage are logged rather than thrown, so startup continues.
 */
package nl.midafen.loader;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.VersionSupportMatrix;
import net.minecraftforge.forgespi.language.ILifecycleEvent;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;

import org.slf4j.Logger;

/** Registers a Forge version comparison alias for JourneyMap 1.20.1-6.0.2 when MineColonies is also installed. */
public final class MidaFenLanguageProvider implements IModLanguageProvider {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MINECOLONIES_ID = "minecolonies";
    private static final String JOURNEYMAP_ID = "journeymap";
    private static final String JOURNEYMAP_DECLARED_VERSION = "1.20.1-6.0.2";
    private static final String JOURNEYMAP_COMPARISON_VERSION = "6.0.2";
    /**
     * Captures each [[mods]] table body lazily up to the next line starting with "[[" or the end
     * of input, so a following [[dependencies.x]] table also ends it; (?m) anchors ^ per line and
     * (?s) lets . cross lines.
     */
    private static final Pattern MOD_TABLE = Pattern.compile(
            "(?ms)^\\s*\\[\\[\\s*mods\\s*]]\\s*(.*?)(?=^\\s*\\[\\[|\\z)");
    /**
     * Static so the scan and install run at most once even if the provider is constructed several
     * times.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    public MidaFenLanguageProvider() {
        // compareAndSet lets only the first constructor call, even among concurrent ones, proceed.
        if (INITIALIZED.compareAndSet(false, true)) {
            installCompatibilityAlias();
        }
    }

    private static void installCompatibilityAlias() {
        Detection detection = detectInstalledMods(FMLPaths.MODSDIR.get());
        // Both flags are required; MineColonies with JourneyMap 1.20.1-6.0.3 leaves
        // exactJourneyMapPresent false and returns here.
        if (!detection.mineColoniesPresent() || !detection.exactJourneyMapPresent()) {
            LOGGER.debug("[MidaFen] Compatibility case not present; MineColonies={}, JourneyMap {}={}",
                    detection.mineColoniesPresent(), JOURNEYMAP_DECLARED_VERSION, detection.exactJourneyMapPresent());
            return;
        }

        try {
            // getDeclaredMethod finds the method even though it is not public; trySetAccessible
            // reports denial as false rather than throwing.
            Method add = VersionSupportMatrix.class.getDeclaredMethod("add", String.class, String.class);
            if (!add.trySetAccessible()) {
                throw new IllegalStateException("Forge denied access to VersionSupportMatrix.add");
            }
            add.invoke(null, "mod." + JOURNEYMAP_ID, JOURNEYMAP_COMPARISON_VERSION);
            LOGGER.info("[MidaFen] Installed dependency comparison alias: JourneyMap {} -> {}.",
                    JOURNEYMAP_DECLARED_VERSION, JOURNEYMAP_COMPARISON_VERSION);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.error("[MidaFen] Could not install the early JourneyMap compatibility alias; Forge may reject MineColonies.", exception);
        }
    }

    private static Detection detectInstalledMods(Path modsDirectory) {
        boolean mineColonies = false;
        boolean exactJourneyMap = false;

        try (Stream<Path> files = Files.list(modsDirectory)) {
            // Directories are skipped; only regular files ending in .jar, case-insensitively, are
            // opened.
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                if (!file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    continue;
                }
                DetectedMods detected = readModMetadata(file);
                mineColonies |= detected.mineColoniesPresent();
                exactJourneyMap |= detected.exactJourneyMapPresent();
                // Flags accumulate across jars, so the two mods may come from different files;
                // scanning stops once both are seen.
                if (mineColonies && exactJourneyMap) {
                    break;
                }
            }
        } catch (IOException exception) {
            LOGGER.error("[MidaFen] Could not inspect the Forge mods directory {}.", modsDirectory, exception);
        }

        return new Detection(mineColonies, exactJourneyMap);
    }

    private static DetectedMods readModMetadata(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            // Only the Forge mods.toml entry is consulted; a jar without it contributes nothing.
            JarEntry metadata = jar.getJarEntry("META-INF/mods.toml");
            if (metadata == null) {
                return DetectedMods.NONE;
            }

            String toml;
            try (InputStream input = jar.getInputStream(metadata)) {
                toml = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }

            boolean mineColonies = false;
            boolean exactJourneyMap = false;
            Matcher tables = MOD_TABLE.matcher(toml);
            // Each table is read on its own so modId and version are paired from the same table,
            // and one jar declaring several mods can set both flags.
            while (tables.find()) {
                String table = tables.group(1);
                String modId = readTomlString(table, "modId");
                String version = readTomlString(table, "version");
                mineColonies |= MINECOLONIES_ID.equals(modId);
                // Exact string comparison, so a placeholder version string that is not literally
                // 1.20.1-6.0.2 does not count.
                exactJourneyMap |= JOURNEYMAP_ID.equals(modId) && JOURNEYMAP_DECLARED_VERSION.equals(version);
            }
            return new DetectedMods(mineColonies, exactJourneyMap);
        } catch (IOException | RuntimeException exception) {
            LOGGER.debug("[MidaFen] Ignoring unreadable mod metadata in {}.", jarPath, exception);
            return DetectedMods.NONE;
        }
    }

    private static String readTomlString(String table, String key) {
        // Accepts only a single-line quoted value with an optional trailing comment and takes the
        // first occurrence; for `version = "1.20.1-6.0.2" # x` it yields 1.20.1-6.0.2, while an
        // unquoted value yields null.
        Pattern keyValue = Pattern.compile("(?m)^\\s*" + Pattern.quote(key) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')\\s*(?:#.*)?$");
        Matcher matcher = keyValue.matcher(table);
        if (!matcher.find()) {
            return null;
        }
        // Group 1 holds a double-quoted value, group 2 a single-quoted one.
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    @Override
    public String name() {
        return "midafen_loader";
    }

    @Override
    public Consumer<ModFileScanData> getFileVisitor() {
        // Scan data is discarded; this provider loads no mods itself.
        return ignored -> {};
    }

    @Override
    public <R extends ILifecycleEvent<R>> void consumeLifecycleEvent(Supplier<R> event) {}

    /**
     * Directory-wide result, while DetectedMods holds the result for one jar.
     */
    private record Detection(boolean mineColoniesPresent, boolean exactJourneyMapPresent) {}

    private record DetectedMods(boolean mineColoniesPresent, boolean exactJourneyMapPresent) {
        /**
         * Shared result for jars with no metadata or that fail to read.
         */
        private static final DetectedMods NONE = new DetectedMods(false, false);
    }
}
