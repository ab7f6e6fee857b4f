/*
 * Tests the ledger classes directly, with no server: PaymentDesk limits, the failure pause and
 * interval parsing of StandingOrderBook, the interest and term parsing of TermDepositBook, and
 * FundBook refunds. Each book works on a JSON file in the temporary folder and writes through the
 * anonymous files object below.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the ledger jobs rest on: payment limits, the standing-order pause, term interest and fund refunds. */
class RulesTest {
    @TempDir Path data;
    private final UUID payer = UUID.randomUUID();
    private final UUID payee = UUID.randomUUID();

    /** Writes files as the core does: the whole file at once. */
    private final AtomicFilesInterface files = new AtomicFilesInterface() {
        // Files.write replaces the whole file in one call.
        @Override public void write(Path file, byte[] bytes) throws IOException { Files.write(file, bytes); }
    };

    @Test void paymentLimits() throws Exception {
        Instant start = Instant.parse("2026-12-17T10:00:00Z");
        // A fixed clock keeps every reservation on the same day until the desk on the later line
        // adds one day.
        Clock today = Clock.fixed(start, ZoneOffset.UTC);
        PaymentDesk desk = new PaymentDesk(data.resolve("requests.json"), today, files);
        desk.limits(payer, 50, 120);
        // A single-payment limit of 50 is set, so 60 is refused.
        assertEquals("single", assertThrows(IOException.class, () -> desk.reserve(payer, 60, true)).getMessage());
        UUID first = desk.reserve(payer, 50, true);
        desk.reserve(payer, 50, true);
        // Two reservations of 50 already make 100, and 30 more would reach 130, above the daily
        // 120.
        assertEquals("daily", assertThrows(IOException.class, () -> desk.reserve(payer, 30, true)).getMessage());
        desk.settle(first, false);
        desk.reserve(payer, 30, true);
        // Releasing the first reservation drops spending to 50, and adding 30 makes 80.
        assertEquals(80, desk.limit(payer).spent(), "an unpaid reservation gives its amount back");
        // With false as the last argument, a reservation of 500 passes despite both limits.
        desk.reserve(payer, 500, false);
        PaymentDesk tomorrow = new PaymentDesk(data.resolve("requests.json"), Clock.offset(today, Duration.ofDays(1)), files);
        // A new desk on the same file one day later reports nothing spent, so spending counts per
        // day.
        assertEquals(0, tomorrow.limit(payer).spent());
    }

    @Test void standingOrderPausesAfterFailuresInARow() throws Exception {
        StandingOrderBook book = new StandingOrderBook(data.resolve("orders.json"), files);
        long now = System.currentTimeMillis();
        var order = book.create(payer, payee, 10, 3_600_000L, 3, now, now, 10);
        // Each error key counts as a failure and null counts as a success. With a threshold of 3,
        // one failure does not pause the order.
        assertFalse(book.settle(order.id(), "standing.error.insufficient", 3).paused());
        book.settle(order.id(), null, 3);
        assertEquals(0, book.get(order.id()).orElseThrow().failures(), "a success resets the failures");
        book.settle(order.id(), "standing.error.insufficient", 3);
        book.settle(order.id(), "standing.error.insufficient", 3);
        // Three failures in a row reach the threshold of 3 and pause the order.
        assertTrue(book.settle(order.id(), "standing.error.insufficient", 3).paused());
        assertFalse(book.settle(book.create(payer, payee, 5, 3_600_000L, -1, now, now, 10).id(), "x", 0).paused(),
                "0 never pauses");
        assertEquals(3_600_000L, StandingOrderBook.parseInterval("1h", 60_000L));
        // 5m is below the minimum of 3,600,000 ms, so parsing returns null instead of a value.
        assertEquals(null, StandingOrderBook.parseInterval("5m", 3_600_000L));
    }

    @Test void termInterestAndCap() {
        var deposit = new TermDepositBook.Deposit(1, payer, 1_000, 250, 0, 1);
        // 250 basis points of 1,000 is 25. An argument of 0 leaves that uncapped, while 20 caps it
        // at 20.
        assertEquals(25, deposit.interest(0));
        assertEquals(20, deposit.interest(20));
        var terms = TermDepositBook.parseTerms(List.of("30:2,5", "7:0.5", "7:9", "400:1", "5:1.234", "x"));
        // Only two of the six entries are kept, the first being 7 days at 0.5, stored as 50 basis
        // points.
        assertEquals(2, terms.size());
        assertEquals(7, terms.getFirst().days());
        assertEquals(50, terms.getFirst().rateBasisPoints());
    }

    @Test void fundRefundRemovesEachDonorAndFinallyTheFund() throws Exception {
        FundBook book = new FundBook(data.resolve("funds.json"), files);
        long now = System.currentTimeMillis();
        // The fund has a target of 300, a deadline one minute ahead, and the two donations that
        // follow raise 50 + 20 = 70.
        var fund = book.open(payee, "Party", 300, now + 60_000, 2);
        book.donate(fund.id(), payer, 50, now, new PendingBookings.Intent(payer, 100, 50, 1, 1));
        UUID other = UUID.randomUUID();
        book.donate(fund.id(), other, 20, now, new PendingBookings.Intent(other, 20, 0, 2, 1));
        assertEquals(70, book.get(fund.id()).orElseThrow().raised());
        assertTrue(book.cancel(fund.id()).cancelling());
        // While the fund is cancelling, each refund removes that donor's share: 70 - 50 = 20.
        book.refund(fund.id(), payer, new PendingBookings.Intent(payer, 50, 100, 3, 2));
        assertEquals(20, book.get(fund.id()).orElseThrow().raised());
        // Refunding the same donor a second time throws.
        assertThrows(IOException.class, () -> book.refund(fund.id(), payer, new PendingBookings.Intent(payer, 100, 150, 4, 2)));
        book.refund(fund.id(), other, new PendingBookings.Intent(other, 0, 20, 5, 2));
        // Refunding the last donor removes the fund itself.
        assertTrue(book.get(fund.id()).isEmpty());
    }
}
