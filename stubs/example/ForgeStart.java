// The start: does Forge's part on a game directory, as Forge's loader would. Not in the mod jar.
package example;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.VersionSupportMatrix;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;

public final class ForgeStart {
    private ForgeStart() {}

    /** Takes the game directory, whose mods folder the providers scan. */
    public static void main(String[] args) {
        FMLPaths.setGameDirectory(Path.of(args[0]));
        for (IModLanguageProvider provider : ServiceLoader.load(IModLanguageProvider.class)) {
            System.out.println("Language provider: " + provider.name());
            provider.getFileVisitor().accept(new ModFileScanData());
        }
        System.out.println("mod.journeymap: " + VersionSupportMatrix.get("mod.journeymap").orElse("nothing recorded"));
    }
}
