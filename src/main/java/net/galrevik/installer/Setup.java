/*
 * Runs an interactive console installer that reads answers one line at a time from a shared
 * System.in scanner. It first checks a license key through License and stops if it is invalid. If
 * raw JSON was supplied, it applies that JSON as the config and stops; otherwise it asks for the
 * work directory, database, Redis, player defaults and optional replay settings, building BSON
 * Documents. Results are written as entries inside coreFile, which is opened as a zip file system,
 * and config.json is also written to disk at the end. Each early return leaves config.json
 * unwritten.
 */
package net.galrevik.installer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import lombok.Getter;
import org.apache.commons.io.FileUtils;
import org.bson.Document;

@Getter
public class Setup {
    public static final String JSON_ROOT = "";
    /**
     * Used at the end of setup both as the disk file for writeFile and as the entry name inside
     * the jar for write.
     */
    public static final String CONFIG_PATH = JSON_ROOT + "config.json";
    /**
     * One static scanner serves every Setup instance and every prompt, and each prompt consumes
     * exactly one line.
     */
    private static final Scanner scanner = new Scanner(System.in);

    /**
     * The jar that every write and addFilesToZip call modifies in place.
     */
    private final File coreFile;
    /**
     * An empty value selects the full interactive install, and any other value selects the update
     * path in setup.
     */
    private final String rawJson;

    public Setup(File coreFile) {
        this.coreFile = coreFile;
        this.rawJson = "";
    }

    /**
     * rawJson must not be null, because setup calls isEmpty on it before anything else.
     */
    public Setup(File coreFile, String rawJson) {
        this.coreFile = coreFile;
        this.rawJson = rawJson;
    }

    /**
     * Steps run strictly in order: license check, then either the update path or the prompts, then
     * the jar and disk writes. An exception from input parsing ends the method with no config.json
     * written.
     */
    public void setup() throws Exception {
        clearConsole();
        System.out.println("\n░██████╗███████╗████████╗██╗░░░██╗██████╗░\n" +
                "██╔════╝██╔════╝╚══██╔══╝██║░░░██║██╔══██╗\n" +
                "╚█████╗░█████╗░░░░░██║░░░██║░░░██║██████╔╝\n" +
                "░╚═══██╗██╔══╝░░░░░██║░░░██║░░░██║██╔═══╝░\n" +
                "██████╔╝███████╗░░░██║░░░╚██████╔╝██║░░░░░\n" +
                "╚═════╝░╚══════╝░░░╚═╝░░░░╚═════╝░╚═╝░░░░░");
        Thread.sleep(750);
        System.out.println("SNET Services by Example Studio");
        Thread.sleep(1000);

        // Only the version is set here; the remaining keys are appended as each section is
        // answered, and the Document is written only after the replay question.
        Document config = new Document();
        config.append("version", Installer.getVersion());
        // The license key has not been appended yet, so getString returns null here; setLicense
        // below supplies the real key.
        License license = new License((config.getString("license")), "https://control.plugin.example");
        print("Wie ist deine Linzenz?");
        String licenseKey = scanner.nextLine();
        license.setLicense(licenseKey);
        config.append("license", licenseKey);
        // requestSnet must run before isValid, which reads the result of that request.
        license.requestSnet();
        // An invalid key returns after a five-second pause so the message stays readable, and
        // nothing has been written to the jar yet.
        if (!license.isValid()) {
            print(("Deine Lizenz ist nicht gültig!"));
            print(("Deine Lizenz ist nicht gültig!"));
            Thread.sleep(5000);
            return;
        }

        print("Lizenz wurde gefunden!");
        Thread.sleep(1000);
        clearConsole();

        // On the update path the parsed JSON replaces the config.json entry wholesale, so the
        // license key typed above is not stored in it.
        if (!rawJson.isEmpty()) {
            Document updateConfig = Document.parse(rawJson);
            print("Config Datei wurde geladen!");
            write("config.json", updateConfig);
            // rawJson must contain a string snetDirectory; getString returns null when the key is
            // missing.
            write("directory.snet", updateConfig.getString("snetDirectory"));
            print("Update wurde beendet!");
            return;
        }

        print("Welches Verzeichnis soll das 'Work-Directory' sein? (default = /home/snet)");
        String line = scanner.nextLine();
        // Empty input means /home/snet. The workDir line below repeats the same fallback, so
        // change both together.
        config.append("snetDirectory", line.isEmpty() ? "/home/snet" : line);

        print("Kopiere Dependencies...");

        String workDir = line.isEmpty() ? "/home/snet" : line;
        File folder = new File(workDir);
        // The mkdirs result is not checked; a directory that cannot be created surfaces as a copy
        // failure below.
        folder.mkdirs();
        // directory.snet is written into the jar before the copy, so it remains even if the copy
        // fails and setup returns.
        write("directory.snet", workDir);
        // For example, a version of 1.2 gives core-1.2-lib.jar inside the work directory.
        File file = new File(folder, "core-" + Installer.getVersion() + "-lib.jar");
        try {
            FileUtils.copyFile(Installer.getLibFile(), file);
        }catch (Exception e){
            print("Dependencies konnten nicht kopiert werden: " + e.getMessage());
            return;
        }

        clearConsole();
        Document databaseConfig = new Document();
        print("Lass uns jetzt mit dem Datenbank Setup starten!");
        Thread.sleep(500);
        print("Wie ist dein Hostname?");
        databaseConfig.append("hostName", scanner.nextLine());
        print("Wie ist der Port?");
        // Integer.valueOf throws NumberFormatException on empty or non-numeric input, which ends
        // setup; the port is stored as an int.
        databaseConfig.append("port", Integer.valueOf(scanner.nextLine()));
        print("Wie ist der Benutzername?");
        databaseConfig.append("username", scanner.nextLine());
        print("Wie ist das Passwort?");
        databaseConfig.append("password", scanner.nextLine());
        print("Was ist die Datenbank?");
        databaseConfig.append("database", scanner.nextLine());
        print("Was ist die AuthDatabase? (default: admin)");
        line = scanner.nextLine();
        databaseConfig.append("authDatabase", line.isEmpty() ? "admin" : line);

        // The database answers are nested under the key mongodb rather than stored at the top
        // level.
        config.append("mongodb", databaseConfig);
        print("Datenbank Verbindung erfolgreich gespeichert!");
        Thread.sleep(2000);
        clearConsole();

        Document redisConfig = new Document();
        print("Lass uns jetzt mit dem Redis Setup starten!");
        Thread.sleep(500);
        print("Wie ist dein Hostname?");
        redisConfig.append("hostName", scanner.nextLine());
        print("Wie ist der Port?");
        redisConfig.append("port", Integer.valueOf(scanner.nextLine()));
        print("Wie ist das Passwort?");
        redisConfig.append("password", scanner.nextLine());

        config.append("redis", redisConfig);
        print("Redis Verbindung erfolgreich gespeichert!");
        Thread.sleep(2000);
        clearConsole();


        Document defaultPlayerValues = new Document();
        print("Lass uns ein paar Standard Einstellungen durchgehen...");
        Thread.sleep(1500);
        clearConsole();


        print("Soll der Spieler Standardweise Animationen angestellt haben? (default: true)");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        // Empty input gives true; otherwise Boolean.parseBoolean gives true only for "true" in any
        // case, so "yes" or "1" gives false. The same rule applies to sound, autoNick, selector
        // and glassPlanes.
        defaultPlayerValues.append("animation", line.isEmpty() || Boolean.parseBoolean(line));
        clearConsole();

        print("Soll der Spieler Standardweise Sound angestellt haben? (default: true)");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("sound", line.isEmpty() || Boolean.parseBoolean(line));
        clearConsole();

        print("Soll der Spieler Standardweise Autonick angestellt haben? (default: true)");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("autoNick", line.isEmpty() || Boolean.parseBoolean(line));
        clearConsole();

        print("Soll der Spieler Standardweise Farbe soll das Netzwerk haben?");
        print("Farben: 1:Orange, 7:Grau, 8:Hellgrau, 9:Cyan, 10:Lila, 11:Blau, 13:Grün, 14:Rot");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        // Empty input gives 14; any integer is accepted without a check against the listed ids, so
        // "9" stores 9 and "3" stores 3.
        defaultPlayerValues.append("designId", line.isEmpty() ? 14 : Integer.parseInt(line));
        clearConsole();

        print("Wie ist der Name des Netzwerks? (default: SamplenetDE)");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("networkName", line.isEmpty() ? "SamplenetDE" : line);
        clearConsole();

        print("Wie ist der Name des Netzwerks mit dem Punkt? (default: Samplenet.DE)");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("networkNameWithDot", line.isEmpty() ? "Samplenet.DE" : line);
        clearConsole();

        print("Wie ist der farbige Name des Netzwerks? (default: %c1%Samplenet%c2%DE)");
        print("Placeholder:");
        print("%c1% : Der erste Farbton des Netzwerks");
        print("%c2% : Der zweite Farbton des Netzwerks");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        // The %c1% and %c2% placeholders are stored literally and are not expanded here.
        defaultPlayerValues.append("networkNameWithColors", line.isEmpty() ? "%c1%Samplenet%c2%DE" : line);
        clearConsole();

        print("Wie soll der Pfeil vorm Chatprefix sein? (default: §7●§8▐ )");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        // The § colour codes and the trailing space are stored verbatim as part of the value.
        defaultPlayerValues.append("prefixSplitter", line.isEmpty() ? "§7●§8▐ " : line);
        clearConsole();

        print("Wie soll das Server Motto sein? (default: §7We %c1%develop, §7you %c1%play§7)");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("serverMotto", line.isEmpty() ? "§7We %c1%develop, §7you %c1%play§7" : line);
        clearConsole();

        print("Wie soll der Itemprefix sein? (default: §7●§8▐ )");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("itemPrefix", line.isEmpty() ? "§7●§8▐ " : line);
        clearConsole();

        print("Wie soll der Inventarprefix sein? (default: §7●§8▐ )");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("inventoryPrefix", line.isEmpty() ? "§7●§8▐ " : line);
        clearConsole();

        print("Wie sollen die Inventare sein? (default: true)");
        print("true : Fliegede Items zu auswählen");
        print("false : Normale Inventare");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("selector", line.isEmpty() || Boolean.parseBoolean(line));
        clearConsole();


        print("Soll der Spieler Standardweise Glasscheiben im Inventar als Platzhalter haben? (default: true)");
        print("Tipp: ENTER damit der Standartwert genommen wird!");
        line = scanner.nextLine();
        defaultPlayerValues.append("glassPlanes", line.isEmpty() || Boolean.parseBoolean(line));
        clearConsole();

        // language and name are fixed values with no prompt, and these settings go to their own
        // jar entry instead of into config.
        defaultPlayerValues.append("language", 1);
        defaultPlayerValues.append("name", "defaultPlayerSettings");
        write("defaultPlayerSettings.json", defaultPlayerValues);

        // These defaults reach config only if the replay question is answered yes; otherwise
        // config has no replay-database key at all.
        Document replayDatabase = new Document();
        replayDatabase.append("hostName", "127.0.0.1");
        replayDatabase.append("port", 3306);
        replayDatabase.append("username", "replay");
        replayDatabase.append("password", "password");
        replayDatabase.append("database", "replayDatabase");

        print("Verwendest du das Addon XReplay?");
        print("Ja/Nein");
        String state = scanner.nextLine();
        // Only ja, y or yes in any case count as yes; "j", "Nein" or empty input all skip the
        // replay section.
        if (state.equalsIgnoreCase("ja") || state.equalsIgnoreCase("y") || state.equalsIgnoreCase("yes")) {
            print("Lass uns jetzt mit dem XReplay Setup starten!");
            Thread.sleep(500);
            print("Wie ist dein Hostname?");
            // append on an existing key replaces its value, so each answer overwrites the default
            // set above.
            replayDatabase.append("hostName", scanner.nextLine());
            print("Wie ist der Port?");
            replayDatabase.append("port", Integer.valueOf(scanner.nextLine()));
            print("Wie ist dein Username?");
            replayDatabase.append("username", scanner.nextLine());
            print("Wie ist das Passwort?");
            replayDatabase.append("password", scanner.nextLine());
            print("Wie ist das Database?");
            replayDatabase.append("database", scanner.nextLine());
            config.append("replay-database", replayDatabase);
            print("Replay-Host Verbindung erfolgreich gespeichert!");
        }

        Thread.sleep(2000);
        clearConsole();

        // The same config is saved twice, first as a disk file and then as a jar entry.
        writeFile(new File(CONFIG_PATH), config);
        write(CONFIG_PATH, config);

        print("Setup beendet!");
    }

    private void clearConsole() throws Exception {
        // cls and clear run with inherited IO so they clear this console, and waitFor keeps later
        // output from being printed before the clear finishes.
        if (System.getProperty("os.name").contains("Windows")) {
            new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
        } else {
            new ProcessBuilder("clear").inheritIO().start().waitFor();
        }
    }

    /**
     * Any existing file is deleted and recreated, and FileWriter encodes using the platform
     * default charset.
     */
    public void writeFile(File file, Document document) throws Exception {
        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(document.toJson());
        writer.close();
    }

    /**
     * Same as the Document overload, but writes the given text unchanged.
     */
    public void writeFile(File file, String content) throws Exception {
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(content);
        writer.close();
    }

    /**
     * Routes the Document to an entry named fileName inside coreFile.
     */
    public void write(String fileName, Document document) throws Exception {
        addFilesToZip(coreFile, fileName, document);
    }

    public void write(String fileName, String content) throws Exception {
        addFilesToZip(coreFile, fileName, content);
    }

    // Opens the jar as a zip file system and writes the entry into it
    private void addFilesToZip(File source, String fileName, Document document) throws Exception {
        Map<String, String> env = new HashMap<>();
        // With create set to true, the zip file system creates the jar if coreFile does not exist.
        env.put("create", "true");
        Path path = source.toPath();
        // The jar: scheme combined with the file URI is what makes FileSystems open the archive as
        // a file system.
        URI uri = URI.create("jar:" + path.toUri());
        // Changes are written back to the jar file when this file system closes, so the entry is
        // saved only after the try block completes.
        try (FileSystem fs = FileSystems.newFileSystem(uri, env)) {
            Path entry = fs.getPath(fileName);
            try (Writer writer = Files.newBufferedWriter(entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE)) {
                // The Document is serialized with toJson and written as UTF-8, unlike writeFile.
                writer.write(document.toJson());
            }
        }
    }

    /**
     * Identical to the Document overload except that the string is written as given.
     */
    private void addFilesToZip(File source, String fileName, String content) throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        Path path = source.toPath();
        URI uri = URI.create("jar:" + path.toUri());
        try (FileSystem fs = FileSystems.newFileSystem(uri, env)) {
            Path entry = fs.getPath(fileName);
            try (Writer writer = Files.newBufferedWriter(entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE)) {
                writer.write(content);
            }
        }
    }

    public static void print(String message) {
        // Every installer message carries the same "Installer > " prefix.
        System.out.println("Installer > " + message);
    }


}
