/*
 * Keeps YAML files from being used or overwritten while they fail to parse. problem does a trial
 * load and turns any failure into a short message, which describe condenses to a position and a
 * reason. readConfig and saveConfig call Bukkit's reloadConfig and saveConfig only after a clean
 * trial parse of config.yml. loadData copies a broken data file aside through backup and
 * copyAside, then reads it as empty.
 */
package local.xpeconomy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks a YAML file on disk before trusting it, so a broken file becomes a logged condition with a
 * line number instead of a thrown exception.
 */
final class YamlCheck {
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {
    }

    /**
     * The parse error in {@code file}, or {@code null} when it reads cleanly.
     *
     * <p>A file that does not exist is not an error.
     */
    static String problem(File file) {
        // A missing path or a directory gives null, the same as a file that parses cleanly.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException e) {
            return describe(e);
        } catch (IOException | RuntimeException e) {
            // Non-parse failures return the raw message, which is the text "null" when the
            // exception has none.
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * One line for a parse error: where it is and what it says, without the source excerpt.
     *
     * <p>The position and the complaint come on different lines; lines indented four spaces and caret
     * lines are skipped.
     */
    static String describe(Throwable error) {
        String at = null;
        String why = null;
        String pending = null;
        // \R splits on any kind of line break, so messages with CRLF endings are handled too.
        String[] lines = String.valueOf(error.getMessage()).split("\\R");

        for (String line : lines) {
            Matcher mark = MARK.matcher(line);
            if (mark.find()) {
                // A position line takes the last complaint seen before it as its reason. A later
                // marker replaces an earlier one, so the last position wins.
                at = "line " + mark.group(1) + ", column " + mark.group(2);
                why = pending;
                continue;
            }
            String clean = line.strip();
            // Blank lines, caret lines and four-space-indented excerpt lines are skipped, so they
            // never become the reason.
            if (clean.isEmpty() || clean.equals("^") || line.startsWith("    ")) {
                continue;
            }
            // A leading exception class name is dropped, e.g. "a.b.FooException: bad token"
            // becomes "bad token".
            pending = clean.replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }

        if (at == null) {
            // With no position marker anywhere, the whole message is returned, minus any leading
            // class name.
            return String.valueOf(error.getMessage()).strip().replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        return why == null || why.isBlank() ? at : at + ": " + why;
    }

    /**
     * Reloads {@code config.yml} only when it parses; otherwise logs the error and leaves the file alone.
     *
     * @param reload whether this is a reload of running settings rather than startup; only the message differs
     * @return the parse error, or {@code null} when the config was reloaded
     */
    static String readConfig(JavaPlugin plugin, boolean reload) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // A missing config.yml counts as no problem, so reloadConfig still runs.
        String error = problem(file);
        if (error == null) {
            // Reached only after a clean trial parse, so running settings are never replaced by a
            // failed one.
            plugin.reloadConfig();
            return null;
        }
        plugin.getLogger().severe("config.yml has a YAML error at " + error
                + ". The file was not changed; " + (reload ? "the last good settings stay active." : "startup stopped.")
                + (reload ? " Fix the file and reload." : " Fix the file and restart.")
        );
        return error;
    }

    /**
     * Writes the running settings back to {@code config.yml}, but only when the file on disk is still
     * readable, so a broken file is not overwritten.
     *
     * @return whether the file was written
     */
    static boolean saveConfig(JavaPlugin plugin) {
        String error = problem(new File(plugin.getDataFolder(), "config.yml"));
        if (error != null) {
            plugin.getLogger().severe("config.yml has a YAML error at " + error
                    + "; the change was not saved to the file. Fix the file and reload.");
            return false;
        }
        // The trial parse passed or the file is absent, so writing the in-memory settings cannot
        // overwrite a broken file.
        plugin.saveConfig();
        return true;
    }

    /**
     * Reads a data file. A file with a YAML error that was copied aside by {@link #backup} is read as
     * empty.
     */
    static YamlConfiguration loadData(Path path, Logger logger) {
        YamlConfiguration data = new YamlConfiguration();
        if (path == null || !Files.isRegularFile(path)) {
            return data;
        }
        // A broken file that was copied aside comes back as an empty config. If the copy failed,
        // backup returns null, and the load below fails and is logged.
        if (backup(path, logger) != null) {
            return data;
        }
        try {
            data.load(path.toFile());
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            // Read errors are logged, never thrown, so callers always get a YamlConfiguration.
            logger.severe(path.getFileName() + " could not be read (" + e.getMessage() + ").");
        }
        return data;
    }

    /**
     * Copies a file with a YAML error aside before anything writes over it.
     *
     * @return the copy's path, or {@code null} when there was nothing to set aside or the copy failed
     */
    static Path backup(Path path, Logger logger) {
        String error = problem(path.toFile());
        return error == null ? null : copyAside(path, logger, "has a YAML error at " + error);
    }

    /**
     * Copies a file aside, naming the copy for the moment, and reports where it went.
     *
     * @return the copy's path, or {@code null} when there was nothing to copy or the copy failed
     */
    static Path copyAside(Path path, Logger logger, String reason) {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        // The stamp has only second resolution, so two copies made in the same second share a
        // name, and REPLACE_EXISTING lets the later copy overwrite the earlier.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path preserved = path.resolveSibling(path.getFileName() + ".broken-" + stamp);
        try {
            // A copy rather than a move leaves the original in place for the caller.
            // COPY_ATTRIBUTES carries its file attributes over to the copy.
            Files.copy(path, preserved, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            logger.severe(path.getFileName() + " " + reason + " and could not be copied (" + e.getMessage() + ").");
            return null;
        }
        logger.severe(path.getFileName() + " " + reason + "; it was copied to " + preserved.getFileName() + " before it is written again.");
        return preserved;
    }
}
