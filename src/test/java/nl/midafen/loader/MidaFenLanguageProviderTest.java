/*
 * Tests the language provider end to end by running example.ForgeStart in a fresh JVM on a
 * temporary game directory and checking its combined output. gameDir fills a mods folder with jars
 * that each hold a META-INF/mods.toml, and start launches the child and requires exit code 0.
 * absent checks the skip message and that no journeymap version was recorded.
 */
package nl.midafen.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the start in a JVM of its own per game directory, since the provider scans once per JVM. */
class MidaFenLanguageProviderTest {
    private static final String MINECOLONIES = "[[mods]]\nmodId=\"minecolonies\"\nversion=\"1.1.0\"\n";
    /**
     * Single quotes, spaced equals signs, indentation and a trailing comment make the provider's
     * metadata parse cope with looser TOML; the expected alias keeps the part after the hyphen,
     * 1.20.1-6.0.2 giving 6.0.2.
     */
    private static final String JOURNEYMAP = "[[mods]]\n  modId = 'journeymap'\n  version = \"1.20.1-6.0.2\" # exact\n";
    /**
     * ForgeStart prints this when VersionSupportMatrix has no entry for mod.journeymap.
     */
    private static final String ABSENT = "mod.journeymap: nothing recorded";

    @TempDir
    Path temp;

    @Test
    void forgeFindsAndConstructsTheProvider() throws Exception {
        String output = start(gameDir("empty"));
        // The provider name followed straight by ABSENT shows the visitor ran on an empty mods
        // folder without recording anything.
        assertTrue(output.contains("Language provider: midafen_loader\n" + ABSENT), output);
    }

    @Test
    void aliasIsInstalledWhenBothModsArePresent() throws Exception {
        // The same result is required whether the two mods sit in separate jars or share one
        // mods.toml with a dependency table between them.
        for (Path gameDir : new Path[] {gameDir("separate", MINECOLONIES, JOURNEYMAP),
                gameDir("together", MINECOLONIES + "[[dependencies.minecolonies]]\nmodId=\"forge\"\n" + JOURNEYMAP)}) {
            String output = start(gameDir);
            assertTrue(output.contains("Installed dependency comparison alias: JourneyMap 1.20.1-6.0.2 -> 6.0.2."), output);
            assertTrue(output.contains("mod.journeymap: 6.0.2"), output);
        }
    }

    @Test
    void forgeIsLeftAsItWasWhenTheCaseIsAbsent() throws Exception {
        // Quotes are dropped from the version, so this mod0.jar must not count as JourneyMap.
        Path skipped = gameDir("skipped", JOURNEYMAP.replace("version = \"1.20.1-6.0.2\"", "version = 1.20.1-6.0.2"));
        // This is the only MineColonies metadata here, so MineColonies=true below shows an
        // upper-case .JAR extension is still read.
        jar(skipped.resolve("mods/MineColonies.JAR"), "META-INF/mods.toml", MINECOLONIES);
        // JourneyMap=false below shows that a .zip is not read even with valid metadata.
        jar(skipped.resolve("mods/journeymap.zip"), "META-INF/mods.toml", JOURNEYMAP);
        jar(skipped.resolve("mods/plain.jar"), "readme.txt", JOURNEYMAP);
        Files.createDirectories(skipped.resolve("mods/folder.jar"));
        // A file that is not a zip must be logged and skipped rather than abort the scan.
        Files.writeString(skipped.resolve("mods/broken.jar"), "not a jar");
        assertTrue(absent(skipped, true, false).contains("Ignoring unreadable mod metadata in " + skipped.resolve("mods/broken.jar")));
        absent(gameDir("newer", MINECOLONIES + JOURNEYMAP.replace("6.0.2", "6.0.3")), true, false);
        // A matching version inside a dependency table does not count as JourneyMap itself.
        absent(gameDir("dependencyOnly", MINECOLONIES + "[[dependencies.minecolonies]]\nmodId=\"journeymap\"\nversion=\"1.20.1-6.0.2\"\n"), true, false);
        absent(gameDir("journeyMapOnly", JOURNEYMAP), false, true);
    }

    @Test
    void missingModsFolderIsLoggedAndStartupContinues() throws Exception {
        String output = start(temp.resolve("noMods"));
        // The log line is at ERROR, yet start still demands exit code 0.
        assertTrue(output.contains("ERROR nl.midafen.loader.MidaFenLanguageProvider - [MidaFen] Could not inspect the Forge mods directory"), output);
        assertTrue(output.contains(ABSENT), output);
    }

    private static String absent(Path gameDir, boolean mineColonies, boolean journeyMap) throws Exception {
        String output = start(gameDir);
        assertTrue(output.contains("Compatibility case not present; MineColonies=" + mineColonies + ", JourneyMap 1.20.1-6.0.2=" + journeyMap), output);
        assertTrue(output.contains(ABSENT), output);
        return output;
    }

    private Path gameDir(String name, String... modsTomls) throws IOException {
        Path gameDir = temp.resolve(name);
        Files.createDirectories(gameDir.resolve("mods"));
        for (int i = 0; i < modsTomls.length; i++) {
            jar(gameDir.resolve("mods/mod" + i + ".jar"), "META-INF/mods.toml", modsTomls[i]);
        }
        return gameDir;
    }

    private static void jar(Path file, String entry, String content) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file))) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String start(Path gameDir) throws Exception {
        // Reusing this JVM's java home and class path lets ServiceLoader find the provider; stderr
        // is merged so slf4j log lines land in the checked output.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=debug", "-cp", System.getProperty("java.class.path"),
                "example.ForgeStart", gameDir.toString()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
