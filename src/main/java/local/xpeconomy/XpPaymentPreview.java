/*
 * Holds a before-and-after snapshot of a points payment, with the level, progress and need at each
 * balance, taken from indexes 0, 1 and 2 of BalanceRanking.levelProgress.
 */
package local.xpeconomy;

record XpPaymentPreview(
        long before,
        long after,
        long currentLevel,
        long currentProgress,
        long currentNeed,
        long projectedLevel,
        long projectedProgress,
        long projectedNeed
) {
    static XpPaymentPreview of(long points, long amount) {
        long[] current = BalanceRanking.levelProgress(points);
        // The balance after paying is clamped at zero, so paying 50 from 30 projects 0 rather than
        // -20.
        long remaining = Math.max(0L, points - amount);
        long[] projected = BalanceRanking.levelProgress(remaining);
        return new XpPaymentPreview(
                points,
                remaining,
                current[0],
                current[1],
                current[2],
                projected[0],
                projected[1],
                projected[2]
        );
    }
}
