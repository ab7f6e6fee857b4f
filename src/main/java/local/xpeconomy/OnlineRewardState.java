package local.xpeconomy;

import java.util.UUID;

/** Persisted online-reward progress of one player. */
record OnlineRewardState(UUID uuid, String name, long completedIntervals,
                         double fractionalXp, long partialIntervalMillis,
                         long lastActiveEpochMillis) {}
