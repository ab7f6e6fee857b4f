/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

import com.google.gson.JsonElement;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;

/** One request of a player session. */
public interface WebRequest {
    String language();
    UUID playerId();
    String playerName();
    Optional<String> query(String name);
    JsonElement body();
    /** Runs the task on the server main thread and returns its result. */
    <T> T sync(Callable<T> task);
}
