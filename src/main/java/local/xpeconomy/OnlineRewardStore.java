/*
 * Persists per-player online-reward progress as a YAML State through the core VersionedStore. On
 * load it turns Session entries into OnlineRewardState records, and on save it turns them back.
 * Load repairs out-of-range values and skips unreadable entries instead of failing.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.storage.VersionedStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/** Stores per-player online-reward progress. */
final class OnlineRewardStore {
    static final String FOLDER = "data";
    static final String FILE = "online-rewards.yml";
    static final int SCHEMA = 1;

    /**
     * Sessions are keyed by UUID string, and TreeMap keeps them sorted on save.
     */
    static final class State { Map<String, Session> sessions = new TreeMap<>(); }
    static final class Session {
        String name = "";
        long completedIntervals, partialIntervalMillis, lastActiveEpochMillis;
        double fractionalXp;
    }

    private final VersionedStore<State> store;
    OnlineRewardStore(VersionedStore<State> store) { this.store = store; }

    static VersionedStore<State> open(JavaPlugin plugin, API core) throws Exception {
        return core.data().versioned().open(plugin, core, FOLDER, FILE, State.class, SCHEMA, Map.of(), State::new);
    }

    Map<UUID, OnlineRewardState> load() {
        Map<UUID, OnlineRewardState> result = new LinkedHashMap<>();
        State state = store.load();
        // A missing sessions map gives an empty result.
        if (state.sessions == null) return result;
        state.sessions.forEach((id, session) -> {
            // Null sessions are skipped, and so are keys that are not valid UUIDs, caught below.
            if (session == null) return;
            try {
                UUID uuid = UUID.fromString(id);
                double fraction = session.fractionalXp;
                // The fraction must lie in [0, 1); NaN, infinity, 1.2 or -0.1 all reset to 0,
                // while 0.4 is kept.
                if (!Double.isFinite(fraction) || fraction < 0D || fraction >= 1D) fraction = 0D;
                // Negative counters and timestamps are raised to zero, and a null name becomes an
                // empty string.
                result.put(uuid, new OnlineRewardState(uuid, session.name == null ? "" : session.name,
                    Math.max(0L, session.completedIntervals), fraction,
                    Math.max(0L, session.partialIntervalMillis), Math.max(0L, session.lastActiveEpochMillis)));
            } catch (IllegalArgumentException ignored) {
            }
        });
        return result;
    }

    void save(Collection<OnlineRewardState> states) {
        State state = new State();
        for (OnlineRewardState reward : states) {
            Session session = new Session();
            // Only the name is normalised here; numeric values are stored as given and are checked
            // again on load.
            session.name = reward.name() == null ? "" : reward.name();
            session.completedIntervals = reward.completedIntervals();
            session.fractionalXp = reward.fractionalXp();
            session.partialIntervalMillis = reward.partialIntervalMillis();
            session.lastActiveEpochMillis = reward.lastActiveEpochMillis();
            // A later state with the same UUID replaces an earlier one.
            state.sessions.put(reward.uuid().toString(), session);
        }
        store.save(state);
    }
}
