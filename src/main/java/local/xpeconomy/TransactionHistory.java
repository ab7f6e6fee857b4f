/*
 * Keeps a bounded, in-memory journal of balance changes and persists it as a versioned Gson JSON
 * file through the injected atomic writer. The constructor loads and checks the file; any failure
 * empties the journal and marks it unreadable, and from then on the journal records nothing, never
 * saves and refuses statements and exports. Writers append at the tail and evict from the head, so
 * the deque stays in time order with the oldest entry first. The counters revision and saved let
 * flush skip unchanged journals and lets it run its write outside the lock. Exports write a latest
 * CSV plus a uniquely named snapshot and prune snapshots older than a week.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

final class TransactionHistory {
  /**
   * Default capacity, used when the config has no value; every capacity goes through clampCapacity
   * into the range 500 to 20000.
   */
  static final int CAPACITY = 2000;
  static final int MIN_CAPACITY = 500;
  static final int MAX_CAPACITY = 20000;
  /**
   * Loading rejects a booking whose cause is not in this set, which makes the whole file
   * unreadable.
   */
  static final Set<String> CAUSES =
      Set.of("debit", "credit", "set", "pay", "bank", "standing", "term", "fund");
  /**
   * Works out to max(4194304, 20480000), so a file over 20480000 bytes is rejected before it is
   * read.
   */
  private static final long MAX_FILE_BYTES = Math.max(4 * 1024 * 1024L, MAX_CAPACITY * 1024L);

  record Booking(UUID paymentId, long time, UUID account, UUID counterparty,
      String cause, long before, long after, String actor, String action, String reason) {

    /**
     * Shorter constructor for ordinary bookings; actor, action and reason stay null, so only
     * adjustment rows carry them.
     */
    Booking(UUID paymentId, long time, UUID account, UUID counterparty,
        String cause, long before, long after) {
      this(paymentId, time, account, counterparty, cause, before, after,
          null, null, null);
    }
  }

  private final AtomicFilesInterface files;
  private final Path file;
  private final ArrayDeque<Booking> bookings = new ArrayDeque<>();
  /**
   * Cleared only by a failed load and never set again, so one bad file keeps the journal inert
   * until a new instance is made.
   */
  private boolean readable = true;
  private int capacity;
  /**
   * Bumped on every change in memory; saved holds the highest revision written, and the two are
   * equal when there is nothing to flush.
   */
  private long revision;
  private long saved;
  private final Object flushLock = new Object();

  private static final Gson GSON = new Gson();

  TransactionHistory(Path file, AtomicFilesInterface files) {
    this(file, files, CAPACITY);
  }

  TransactionHistory(Path file, AtomicFilesInterface files, int capacity) {
    this.files = files;
    this.file = file;
    this.capacity = clampCapacity(capacity);
    // A missing file is a normal empty, readable journal.
    if (!Files.exists(file)) {
      return;
    }
    try {
      if (Files.size(file) > MAX_FILE_BYTES) {
        throw new IOException("oversize");
      }
      JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
      // A missing schema field throws a RuntimeException from get(...).getAsInt(), which the catch
      // treats like a wrong version.
      if (root.get("schema").getAsInt() != 1) {
        throw new IOException("schema");
      }
      Booking[] loaded = GSON.fromJson(root.get("bookings"), Booking[].class);
      // A missing bookings field gives null here, and more than 20000 entries is rejected whatever
      // the configured capacity.
      if (loaded == null || loaded.length > MAX_CAPACITY) {
        throw new IOException("entries");
      }
      for (Booking b : loaded) {
        // Every row must carry an id, an account and a known cause, with both balances in 0 to
        // Integer.MAX_VALUE, or the load fails.
        if (b == null || b.paymentId == null || b.account == null
            || b.cause == null || !CAUSES.contains(b.cause)
            || b.before < 0 || b.after < 0
            || b.before > Integer.MAX_VALUE || b.after > Integer.MAX_VALUE) {
          throw new IOException("booking");
        }
        bookings.add(b);
      }
      // A file from a larger capacity is cut down, e.g. 3000 rows with capacity 2000 lose the
      // oldest 1000, and the revision bump makes the next flush save the shorter file.
      trim();
    } catch (IOException | RuntimeException ex) {
      // Partly loaded rows are discarded, and because flush returns early when unreadable, the
      // file that failed is left on disk untouched.
      bookings.clear();
      readable = false;
    }
  }

  static int capacityFrom(ConfigurationSection config) {
    return clampCapacity(config.getLong("history.max-entries", CAPACITY));
  }
  static int clampCapacity(long value) {
    // For example, 100 becomes 500, 50000 becomes 20000 and 1500 stays 1500.
    return (int) Math.max(MIN_CAPACITY, Math.min(MAX_CAPACITY, value));
  }
  synchronized int capacity() { return capacity; }

  /** A payment this old is only partly visible when the one global journal is full. */
  synchronized OptionalLong earliestWhenFull() {
    // Empty while there is spare room; once full, the head of the deque is the oldest retained
    // booking, and its time is given.
    return bookings.size() < capacity
        ? OptionalLong.empty() : OptionalLong.of(bookings.getFirst().time());
  }

  synchronized int size() { return bookings.size(); }

  synchronized void capacity(int value) {
    // Lowering the capacity drops the oldest rows at once rather than on the next append.
    capacity = clampCapacity(value);
    trim();
  }

  private void trim() {
    boolean dropped = false;
    // Evicts from the head, which holds the oldest bookings.
    while (bookings.size() > capacity) {
      bookings.removeFirst();
      dropped = true;
    }
    if (dropped) {
      revision++;
    }
  }
  synchronized boolean readable() { return readable; }

  synchronized void record(UUID id, UUID account, UUID counterparty,
      String cause, long before, long after) {
    // The time is taken from the wall clock when the booking is recorded.
    append(new Booking(id, System.currentTimeMillis(),
        account, counterparty, cause, before, after));
  }

  /** Records an administrative change together with its actor, action and reason. */
  synchronized void adjustment(UUID account, String actor,
      String action, String reason, long before, long after) {
    // Maps the admin action to a cause; any action other than give or take is stored as set.
    String cause = switch (action) {
      case "give" -> "credit";
      case "take" -> "debit";
      default -> "set";
    };
    append(new Booking(UUID.randomUUID(), System.currentTimeMillis(),
        account, null, cause, before, after, actor, action, reason));
  }

  private void append(Booking booking) {
    // No-op changes with equal before and after are not stored, and nothing is stored at all when
    // the journal is unreadable.
    if (!readable || booking.before() == booking.after()) {
      return;
    }
    // Makes room first so the size never goes past capacity after the add.
    while (bookings.size() >= capacity) {
      bookings.removeFirst();
    }
    bookings.addLast(booking);
    revision++;
  }

  /** Recent bookings for one account, newest first. */
  synchronized List<Booking> recent(UUID player, int limit) {
    List<Booking> result = new ArrayList<>();
    // Walks from the tail so the newest bookings come first.
    Iterator<Booking> it = bookings.descendingIterator();
    // The limit is clamped to 0..100, so -5 returns nothing and 250 returns at most 100 rows.
    while (it.hasNext() && result.size()
        < Math.min(100, Math.max(0, limit))) {
      Booking b = it.next();
      if (b.account.equals(player)) {
        result.add(b);
      }
    }
    return List.copyOf(result);
  }

  synchronized int paymentRows(UUID id) {
    // Counts only rows with cause pay for this payment id, so other causes that share the id are
    // not counted.
    return (int) bookings.stream()
        .filter(b -> b.paymentId().equals(id) && b.cause().equals("pay"))
        .count();
  }

  /** Builds a statement from the whole journal; fails if the journal could not be read. */
  synchronized AccountStatement statement(UUID player, int days, long now) {
    if (!readable) {
      throw new IllegalStateException("Journal unreadable");
    }
    // The statement gets a copy, so later appends do not change the list it reads.
    return AccountStatement.create(player, days, now, List.copyOf(bookings));
  }

  void flush() throws IOException {
    // Flushes run one at a time, so an older snapshot is never written after a newer one.
    synchronized (flushLock) {
      List<Booking> snapshot;
      long target;
      // Only the snapshot is taken under the lock; the JSON build and the disk write run outside
      // it, so record calls are not blocked by I/O.
      synchronized (this) {
        if (!readable || revision == saved) {
          return;
        }
        target = revision;
        snapshot = List.copyOf(bookings);
      }
      JsonObject root = new JsonObject();
      root.addProperty("schema", 1);
      root.add("bookings", GSON.toJsonTree(snapshot));
      files.write(file, root.toString().getBytes(StandardCharsets.UTF_8));
      synchronized (this) {
        // Bookings added during the write leave revision above target, so the next flush writes
        // again.
        saved = Math.max(saved, target);
      }
    }
  }

  Path export(Path folder, UUID player) throws IOException {
    if (!readable()) {
      throw new IOException("Journal unreadable");
    }
    StringBuilder csv = new StringBuilder(
        "payment_id,time_utc,account,counterparty,cause,before,after,delta\n");
    // Only the newest 100 rows for the player are exported, newest first.
    for (Booking b : recent(player, 100)) {
      csv.append(b.paymentId).append(',').append(Instant.ofEpochMilli(b.time))
          .append(',').append(b.account).append(',')
          .append(b.counterparty == null ? "" : b.counterparty).append(',')
          .append(b.cause).append(',').append(b.before).append(',').append(b.after)
          .append(',').append(b.after - b.before).append('\n');
    }
    // The player's UUID string names both the latest file and the snapshot.
    return writeExport(files, folder, player.toString(), csv.toString());
  }

  /** Latest report plus a uniquely named snapshot; snapshots older than a week are pruned. */
  static Path writeExport(AtomicFilesInterface files, Path folder,
      String basename, String csv) throws IOException {
    byte[] bytes = csv.getBytes(StandardCharsets.UTF_8);
    Path snapshots = folder.resolve("snapshots");
    Files.createDirectories(snapshots);
    // The fixed-name file is rewritten on every export, so it always holds the latest report.
    files.write(folder.resolve(basename + ".csv"), bytes);
    // One week in milliseconds, 604800000, before now.
    long cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
    // Pruning checks every CSV in the snapshots folder by file modification time, whoever wrote
    // it, before the new snapshot is added.
    try (DirectoryStream<Path> old = Files.newDirectoryStream(snapshots, "*.csv")) {
      for (Path path : old) {
        if (Files.getLastModifiedTime(path).toMillis() < cutoff) {
          Files.deleteIfExists(path);
        }
      }
    }
    // A random UUID in the name keeps repeated exports from overwriting one another.
    Path snapshot = snapshots.resolve(
        basename + "-" + UUID.randomUUID() + ".csv");
    files.write(snapshot, bytes);
    return snapshot;
  }
}
