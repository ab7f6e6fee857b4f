/*
 * Turns stored reward progress into a display snapshot in one of four states: disabled, none,
 * active or paused. Online players get elapsed time folded into their streak and a countdown to
 * the next interval, while offline players within the grace keep their streak and see the minutes
 * left.
 */
package local.xpeconomy;

/** Immutable projection of a player's online reward state for display. */
record RewardView(
    String state, long streak, double nextXp, long intervalSeconds,
    long remainingSeconds, long graceMinutes) {
  static RewardView of(
      OnlineRewardState reward, boolean online, boolean enabled, long now,
      long intervalMillis, long graceMillis, double baseXp, double growth) {
    long interval = Math.max(1L, intervalMillis);
    // Rounds up to whole seconds with a floor of 1; e.g. 1500 ms becomes 2.
    long intervalSeconds = Math.max(1L, (interval + 999L) / 1000L);
    if (!enabled) return new RewardView("disabled", 0L, 0D, intervalSeconds, 0L, 0L);
    if (reward == null) return new RewardView("none", 0L, 0D, intervalSeconds, 0L, 0L);
    long sinceActive = Math.max(0L, now - reward.lastActiveEpochMillis());
    if (online) {
      // e.g. interval 60000, partial 50000, sinceActive 25000 gives accumulated 75000, one more
      // interval, remainder 15000 and 45 s remaining.
      long accumulated = saturatingAdd(Math.max(0L, reward.partialIntervalMillis()), sinceActive);
      long streak = saturatingAdd(
          Math.max(0L, reward.completedIntervals()), accumulated / interval);
      long remainder = accumulated % interval;
      long remaining = Math.max(1L, (interval - remainder + 999L) / 1000L);
      return new RewardView(
          "active", streak, nextReward(baseXp, growth, streak), intervalSeconds, remaining, 0L);
    }
    long graceLeft = graceMillis - sinceActive;
    // Offline players with no recorded activity, or past the grace, show none.
    if (reward.lastActiveEpochMillis() <= 0L || graceLeft < 0L) {
      return new RewardView("none", 0L, 0D, intervalSeconds, 0L, 0L);
    }
    long streak = Math.max(0L, reward.completedIntervals());
    return new RewardView(
        "paused", streak, nextReward(baseXp, growth, streak), intervalSeconds, 0L,
        (graceLeft + 59_999L) / 60_000L);
  }

  static double nextReward(double baseXp, double growth, long streak) {
    // Growth below 1 is raised to 1, so the reward never shrinks as the streak grows; an infinite
    // or NaN result is reported as Double.MAX_VALUE.
    double reward = baseXp * StrictMath.pow(Math.max(1D, growth), streak);
    return Double.isFinite(reward) ? reward : Double.MAX_VALUE;
  }

  private static long saturatingAdd(long first, long second) {
    // Clamps at Long.MAX_VALUE instead of wrapping when a positive second term would overflow.
    return second > 0L && first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
  }
}
