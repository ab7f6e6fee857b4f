package local.xpeconomy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import standin.Console;

/** Starts EconomyPlugin on the stand-in server as the start command does and feeds it console lines. */
final class StandInRun implements AutoCloseable {
    final List<String> out = new ArrayList<>();
    private boolean stopped;

    StandInRun(Path data, boolean lite) throws Exception {
        Console.start(data, lite, line -> { synchronized (out) { out.add(line); } });
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        int from;
        synchronized (out) { from = out.size(); }
        for (String line : lines) {
            if (line.equals("stop")) stopped = true;
            Console.line(line);
        }
        synchronized (out) { return String.join("\n", out.subList(from, out.size())); }
    }

    String all() { synchronized (out) { return String.join("\n", out); } }

    /** Ticks until the check holds, for work the plug-in hands to its storage or async threads. */
    boolean eventually(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (check.call()) return true;
            Thread.sleep(20);
            run("tick");
        }
        return check.call();
    }

    /** Writes the bundled config.yml into the data folder with the changes, each "from=>to". */
    static void config(Path data, String... changes) throws Exception {
        Path config = data.resolve("plugins/XPVaultEconomy/config.yml");
        Files.createDirectories(config.getParent());
        try (var in = StandInRun.class.getClassLoader().getResourceAsStream("config.yml")) {
            String text = new String(in.readAllBytes());
            for (String change : changes) text = text.replace(change.split("=>")[0], change.split("=>")[1]);
            Files.writeString(config, text);
        }
    }

    @Override public void close() { if (!stopped) run("stop"); }
}
