/*
 * Calls Setup's write and writeFile directly and reads the results back. write must create the
 * core jar when it is absent and, when a name is written again, leave only the newer content in
 * that entry. writeFile must overwrite an existing file completely.
 */
package net.galrevik.installer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupTest {
    @TempDir
    Path dir;

    @Test
    void writeCreatesTheCoreJarAndReplacesEntriesWhole() throws Exception {
        File core = dir.resolve("core.jar").toFile();
        Setup setup = new Setup(core);
        setup.write("config.json", new Document("license", "ABC-123").append("snetDirectory", "/home/snet/work"));
        setup.write("directory.snet", "/home/snet/work");
        // The shorter document replaces a longer one, so any leftover bytes or a second entry with
        // the same name would break the assertion below.
        setup.write("config.json", new Document("license", "A"));
        setup.write("directory.snet", "/srv");
        try (ZipFile zip = new ZipFile(core)) {
            assertEquals(new Document("license", "A"),
                    Document.parse(new String(zip.getInputStream(zip.getEntry("config.json")).readAllBytes(), UTF_8)));
            assertEquals("/srv", new String(zip.getInputStream(zip.getEntry("directory.snet")).readAllBytes(), UTF_8));
        }
    }

    @Test
    void writeFileReplacesAnExistingFile() throws Exception {
        Path file = dir.resolve("config.json");
        // The old content is longer than its replacement, so a leftover tail would break parsing
        // or equality.
        Files.writeString(file, "{\"license\": \"a key much longer than what replaces it\"}");
        Setup setup = new Setup(dir.resolve("core.jar").toFile());
        setup.writeFile(file.toFile(), new Document("license", "A"));
        assertEquals(new Document("license", "A"), Document.parse(Files.readString(file)));
        // A String argument must be written verbatim.
        setup.writeFile(file.toFile(), "{}");
        assertEquals("{}", Files.readString(file));
    }
}
