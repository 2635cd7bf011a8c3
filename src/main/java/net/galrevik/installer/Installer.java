package net.galrevik.installer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the setup: args[0] is the core jar that gets the entries, an optional args[1] a JSON
 * config file whose text makes setup take the update path.
 */
public class Installer {
    // The same version as the pom's.
    private static final String VERSION = "1.0";

    public static void main(String[] args) throws Exception {
        File coreFile = new File(args[0]);
        Setup setup = args.length > 1 ? new Setup(coreFile, Files.readString(Path.of(args[1]))) : new Setup(coreFile);
        setup.setup();
    }

    public static String getVersion() {
        return VERSION;
    }

    public static double getVersionNumber() {
        return Double.parseDouble(VERSION);
    }

    /**
     * The jar the Installer class was loaded from, which carries the dependencies.
     */
    public static File getLibFile() throws Exception {
        return new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
