package local.xpeconomy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import standin.Console;

/** Starts EconomyPlugin on the stand-in server as the start command does and feeds it console lines. */
final class StandInRun implements AutoCloseable {
    final List<String> out = new ArrayList<>();
    private boolean stopped;

    StandInRun(Path data, boolean lite) throws Exception {
        Console.start(data, lite, line -> { synchronized (out) { out.add(line); } });
        Bukkit.getServer().setMainThread(Thread.currentThread());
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

    @Override public void close() { if (!stopped) run("stop"); }
}
