/*
 * Builds a statement for one account over a 1, 7 or 30 day window from journal bookings that are
 * still retained, and writes it out as CSV. create filters the bookings to the account and the
 * window and sorts them by time. total and byCause both add up those rows through sum, split into
 * incoming and outgoing amounts. export writes an overall line, a per-cause table and every
 * booking, then passes the text to TransactionHistory.writeExport.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Statement aggregation and CSV export for retained journal bookings. */
record AccountStatement(UUID account, int days, long from, long until,
                        List<TransactionHistory.Booking> rows) {
    /**
     * incoming adds up the positive balance changes and outgoing the size of the negative ones, so
     * net = incoming - outgoing; for example 50 in and 30 out gives 20.
     */
    record Totals(int count, long incoming, long outgoing) {
        long net() { return incoming - outgoing; }
    }

    /**
     * List.copyOf makes the rows an unmodifiable copy and rejects null elements.
     */
    AccountStatement { rows = List.copyOf(rows); }

    /** Only periods of 1, 7 or 30 days are accepted. */
    static Integer parseDays(String value) {
        // Anything else returns null, including padded text such as " 7" or other numbers such as
        // "14"; a null argument throws from the switch.
        return switch (value) {
            case "1" -> 1;
            case "7" -> 7;
            case "30" -> 30;
            default -> null;
        };
    }

    static AccountStatement create(UUID account, int days, long now,
                                   List<TransactionHistory.Booking> retained) {
        // create checks the period itself too, because it can be called without parseDays.
        if (!List.of(1, 7, 30).contains(days)) throw new IllegalArgumentException("days");
        // The long literal keeps the multiplication in long. For days = 7, from = now -
        // 604,800,000, and both ends of the window are inclusive.
        long from = now - days * 86_400_000L;
        List<TransactionHistory.Booking> rows = retained.stream()
                .filter(b -> b.account().equals(account) && b.time() >= from && b.time() <= now)
                .sorted(java.util.Comparator.comparingLong(TransactionHistory.Booking::time)).toList();
        return new AccountStatement(account, days, from, now, rows);
    }

    Totals total() { return sum(rows); }

    Map<String, Totals> byCause() {
        Map<String, Totals> result = new java.util.LinkedHashMap<>();
        // The six fixed causes come first in this order, followed by any other cause in order of
        // first appearance. Causes without rows are left out of the result.
        java.util.Set<String> causes = new java.util.LinkedHashSet<>(
                List.of("pay", "standing", "bank", "credit", "debit", "set"));
        rows.forEach(row -> causes.add(row.cause()));
        for (String cause : causes) {
            List<TransactionHistory.Booking> group = rows.stream()
                    .filter(b -> b.cause().equals(cause)).toList();
            if (!group.isEmpty()) result.put(cause, sum(group));
        }
        return java.util.Collections.unmodifiableMap(result);
    }

    private static Totals sum(List<TransactionHistory.Booking> rows) {
        long incoming = 0, outgoing = 0;
        for (TransactionHistory.Booking booking : rows) {
            // For example, before 100 and after 70 gives delta -30, which adds 30 to outgoing. A
            // zero delta adds nothing but still counts toward count.
            long delta = booking.after() - booking.before();
            if (delta > 0) incoming += delta; else outgoing -= delta;
        }
        return new Totals(rows.size(), incoming, outgoing);
    }

    /**
     * Three sections separated by blank lines: the overall totals, totals per cause, then one line
     * per booking. Times are written as UTC instants, and an empty field stands for a booking with
     * no counterparty.
     */
    Path export(AtomicFilesInterface files, Path folder) throws IOException {
        StringBuilder csv = new StringBuilder(
                "scope,account,from_utc,until_utc,count,incoming,outgoing,net\n");
        Totals total = total();
        csv.append("retained_journal_only,").append(account).append(',')
                .append(java.time.Instant.ofEpochMilli(from)).append(',')
                .append(java.time.Instant.ofEpochMilli(until)).append(',')
                .append(total.count).append(',').append(total.incoming).append(',')
                .append(total.outgoing).append(',').append(total.net()).append('\n');
        csv.append("\ncause,count,incoming,outgoing,net\n");
        byCause().forEach((cause, t) -> csv.append(cause).append(',').append(t.count).append(',')
                .append(t.incoming).append(',').append(t.outgoing).append(',')
                .append(t.net()).append('\n'));
        csv.append("\npayment_id,time_utc,account,counterparty,cause,before,after,delta\n");
        for (TransactionHistory.Booking booking : rows) {
            csv.append(booking.paymentId()).append(',')
                    .append(java.time.Instant.ofEpochMilli(booking.time())).append(',')
                    .append(account).append(',')
                    .append(booking.counterparty() == null ? "" : booking.counterparty())
                    .append(',').append(booking.cause()).append(',')
                    .append(booking.before()).append(',').append(booking.after()).append(',')
                    .append(booking.after() - booking.before()).append('\n');
        }
        // The file name is the account UUID, "-statement-" and the day count with a "d" suffix,
        // for example "<uuid>-statement-7d".
        return TransactionHistory.writeExport(files, folder,
                account + "-statement-" + days + "d", csv.toString());
    }
}
