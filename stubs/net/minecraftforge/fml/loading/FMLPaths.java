// Stand-in for Forge's loader, which supplies this class at run time: the folders of the game directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    MODSDIR("mods");

    private static Path gameDirectory;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Called by the host before any provider is constructed. */
    public static void setGameDirectory(Path directory) {
        gameDirectory = directory;
    }

    public Path get() {
        return gameDirectory.resolve(relative);
    }
}
