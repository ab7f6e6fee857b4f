/*
 * Checks that every language key the main sources pass to the messaging calls, plus each Feature's
 * label and description, is a top-level key of the bundled lang/en.yml. The assertion prints any
 * keys that are missing.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The English file has every key the code sends. */
class LangTest {
    /**
     * Matches one of the listed call names, then an optional first argument of word characters,
     * dots and parentheses, then a quoted lowercase key. Group 1 is the key, so send(player,
     * "a.b") yields a.b.
     */
    private static final Pattern CALL = Pattern.compile(
            "(?:send|component|plain|ctx\\.text|ref|apply|CommandException)\\(\\s*(?:[\\w.()]+,\\s*)?\"([a-z][a-z0-9-]*(?:\\.[a-z0-9-]+)*)\"");

    @Test void everyKeyTheCodeUsesHasAnEntry() throws IOException {
        Map<String, Object> file;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("lang/en.yml")) {
            file = new Yaml().load(in);
        }
        Set<String> used = new TreeSet<>();
        // The path is relative to the working directory, and Files.list is not recursive, so only
        // that package folder's own files are read.
        try (Stream<Path> sources = Files.list(Path.of("src/main/java/local/xpeconomy"))) {
            for (Path source : sources.toList()) {
                Matcher matcher = CALL.matcher(Files.readString(source));
                while (matcher.find()) used.add(matcher.group(1));
            }
        }
        for (Feature feature : Feature.values()) {
            used.add(feature.label());
            used.add(feature.description());
        }
        // Dialog inputs and JSON fields are plain words; language keys have a dot or a dash.
        used.removeIf(key -> file.containsKey(key) || !key.contains(".") && !key.contains("-"));
        assertEquals(Set.of(), used);
    }
}
