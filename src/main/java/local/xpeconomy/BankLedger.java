/*
 * Keeps every bank in memory, keyed by lower-cased name, and persists them as one JSON document
 * holding "schema" 1, a "banks" array and an optional "pending" array of booking intents. Each
 * mutation builds a new map with a new immutable Bank record and hands it to save. save writes the
 * whole document through the Writer and only then swaps the in-memory map and pending list, so a
 * failed write leaves the ledger unchanged. The constructor loads and validates the file; if
 * anything fails, the ledger is empty and marked unreadable, and every mutation then fails with
 * "storage". All public methods synchronize on the ledger.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

final class BankLedger {
  /**
   * Caps the number of banks, the number of loaded pending intents, and the spending entries of
   * one bank.
   */
  static final int CAPACITY = 10_000;
  /**
   * Number of log entries kept per bank; with drops the oldest entries beyond this.
   */
  static final int LOG_SIZE = 500;
  /**
   * Caps the members (the owner is not counted) and the allowance rules of one bank.
   */
  static final int MAX_MEMBERS = 50;
  /**
   * Allows 3 to 16 ASCII letters, digits, underscores or hyphens; names are compared
   * case-insensitively through key.
   */
  static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{3,16}");

  /**
   * balance is the bank balance after the entry; membership and policy entries use delta 0 and
   * carry their details in kind.
   */
  record Entry(long time, UUID actor, String kind, long delta, long balance) {
  }

  /**
   * single caps one withdrawal and daily caps the withdrawals of one day index (epoch millis
   * floor-divided by 86,400,000). Members without a stored rule get LEGACY, which allows both
   * actions with both limits at 2,147,483,647.
   */
  record Allowance(boolean deposit, boolean withdraw, long single, long daily) {
    static final Allowance LEGACY = new Allowance(true, true, 2_147_483_647L, 2_147_483_647L);

    boolean valid() {
      return single >= 0 && single <= 2_147_483_647L && daily >= 0 && daily <= 2_147_483_647L;
    }
  }

  /**
   * day is the epoch-millis day index and amount is the total withdrawn by one member on that day.
   */
  record Spending(long day, long amount) {
  }

  record Bank(String name, UUID owner, List<UUID> members, long balance, long created, List<Entry> log,
      Map<UUID, Allowance> permissions, Map<UUID, Spending> spending) {
    Bank(String name, UUID owner, List<UUID> members, long balance, long created, List<Entry> log) {
      this(name, owner, members, balance, created, log, Map.of(), Map.of());
    }

    /**
     * Null maps become empty, and Map.copyOf makes both maps immutable, so callers never
     * null-check permissions or spending.
     */
    Bank {
      permissions = permissions == null ? Map.of() : Map.copyOf(permissions);
      spending = spending == null ? Map.of() : Map.copyOf(spending);
    }

    boolean member(UUID player) {
      return owner.equals(player) || members.contains(player);
    }

    Allowance allowance(UUID player) {
      return permissions.getOrDefault(player, Allowance.LEGACY);
    }

    /**
     * Counts the stored amount only if it belongs to the current day. For example, now =
     * 172,800,000 is day 2, so Spending(1, 500) counts as 0.
     */
    long spent(UUID player, long now) {
      Spending value = spending.get(player);
      return value != null && value.day() == Math.floorDiv(now, 86_400_000L) ? value.amount() : 0;
    }

    /**
     * Returns null when the spend is allowed, or else a reason code. The owner skips all allowance
     * checks. Example: single 1,000, daily 1,500, 1,200 spent today; 400 passes the single check,
     * but 400 > 1,500 − 1,200 = 300 gives "daily-limit".
     */
    String maySpend(UUID player, long amount, long now) {
      if (!member(player)) {
        return "not-member";
      }
      if (owner.equals(player)) {
        return null;
      }
      Allowance rule = allowance(player);
      if (!rule.withdraw()) {
        return "spend-denied";
      }
      if (amount > rule.single()) {
        return "single-limit";
      }
      if (amount > rule.daily() - spent(player, now)) {
        return "daily-limit";
      }
      return null;
    }

    /**
     * Appends the entry and trims the log to LOG_SIZE. A non-zero delta also prunes spending
     * records from earlier days; zero-delta membership entries prune nothing. Only an entry of
     * kind "withdraw" with an actor adds −delta to that actor's total for today, and addExact
     * throws if the sum overflows a long.
     */
    Bank with(long nextBalance, Entry entry) {
      List<Entry> nextLog = new ArrayList<>(log);
      nextLog.add(entry);
      while (nextLog.size() > LOG_SIZE) {
        nextLog.removeFirst();
      }
      Map<UUID, Spending> nextSpending = new LinkedHashMap<>(spending);
      if (entry.delta() != 0) {
        nextSpending.values().removeIf(value -> value.day() < Math.floorDiv(entry.time(), 86_400_000L));
      }
      if (entry.actor() != null && entry.delta() < 0 && entry.kind().equals("withdraw")) {
        nextSpending.put(entry.actor(),
            new Spending(Math.floorDiv(entry.time(), 86_400_000L), Math.addExact(spent(entry.actor(), entry.time()), -entry.delta())));
      }
      return new Bank(name, owner, members, nextBalance, created, List.copyOf(nextLog), permissions, nextSpending);
    }

    /**
     * Drops the allowance rules of anyone who is not in next. This keeps permission keys a subset
     * of the members, which the loader requires; spending records stay as they are.
     */
    Bank withMembers(List<UUID> next) {
      Map<UUID, Allowance> rules = new LinkedHashMap<>(permissions);
      rules.keySet().retainAll(next);
      return new Bank(name, owner, List.copyOf(next), balance, created, log, rules, spending);
    }
  }

  /**
   * The single output path, used for both the ledger file and the closed-bank archives.
   */
  interface Writer {
    void write(Path target, byte[] bytes) throws IOException;
  }

  private static final Gson GSON = new Gson();

  private final Path file;
  private final Writer writer;
  private Map<String, Bank> banks = new LinkedHashMap<>();
  private final PendingBookings pending = new PendingBookings();
  private boolean readable = true;

  /**
   * Creates the parent directories before each write, because files.write gets only the target
   * path.
   */
  BankLedger(Path file, AtomicFilesInterface files) {
    this(file, (Writer) (target, bytes) -> {
      Files.createDirectories(target.getParent());
      files.write(target, bytes);
    });
  }

  /**
   * A missing file leaves an empty, readable ledger. Otherwise the whole file must pass
   * validation, and banks and pending are assigned only after every check succeeds. Any
   * IOException or RuntimeException, such as malformed JSON or a missing "schema" key, resets both
   * and clears readable.
   */
  BankLedger(Path file, Writer writer) {
    this.file = file;
    this.writer = writer;
    if (!Files.exists(file)) {
      return;
    }
    try {
      if (Files.size(file) > 16L * 1024L * 1024L) {
        throw new IOException("oversize");
      }
      JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
      if (root.get("schema").getAsInt() != 1) {
        throw new IOException("schema");
      }
      Bank[] loaded = GSON.fromJson(root.get("banks"), Bank[].class);
      if (loaded == null || loaded.length > CAPACITY) {
        throw new IOException("entries");
      }
      Map<String, Bank> result = new LinkedHashMap<>();
      for (Bank bank : loaded) {
        // The owner must not also be listed as a member. Members must be non-null and unique, the
        // balance must lie in 0..2,147,483,647, and the log must hold at most LOG_SIZE entries
        // with no null.
        if (bank == null || bank.name() == null || !NAME.matcher(bank.name()).matches() || bank.owner() == null
            || bank.members() == null || bank.members().contains(null) || bank.members().contains(bank.owner())
            || bank.members().size() > MAX_MEMBERS
            || new HashSet<>(bank.members()).size() != bank.members().size() || bank.balance() < 0
            || bank.balance() > 2_147_483_647L || bank.log() == null || bank.log().size() > LOG_SIZE
            || bank.log().contains(null)) {
          throw new IOException("bank");
        }
        // Permission keys must be current members, so the owner can never carry a rule. Spending
        // keys are not checked against the members, but negative amounts are rejected.
        if (bank.permissions().size() > MAX_MEMBERS || bank.permissions().entrySet().stream()
            .anyMatch(e -> !bank.members().contains(e.getKey()) || !e.getValue().valid())
            || bank.spending().size() > CAPACITY || bank.spending().values().stream().anyMatch(s -> s.amount() < 0)) {
          throw new IOException("permissions");
        }
        Bank clean = new Bank(bank.name(), bank.owner(), List.copyOf(bank.members()), bank.balance(), bank.created(),
            List.copyOf(bank.log()), bank.permissions(), bank.spending());
        // Duplicates are detected by lower-cased key, so "Alpha" and "alpha" in one file make the
        // whole file unreadable.
        if (result.put(key(bank.name()), clean) != null) {
          throw new IOException("duplicate");
        }
      }
      // An absent "pending" key means no intents; if it is present, each intent must pass its own
      // valid check.
      List<PendingBookings.Intent> intents = new ArrayList<>();
      if (root.has("pending")) {
        PendingBookings.Intent[] stored = GSON.fromJson(root.get("pending"), PendingBookings.Intent[].class);
        if (stored == null || stored.length > CAPACITY) {
          throw new IOException("pending");
        }
        for (PendingBookings.Intent intent : stored) {
          if (intent == null || !intent.valid()) {
            throw new IOException("pending");
          }
          intents.add(intent);
        }
      }
      this.banks = result;
      this.pending.replace(intents);
    } catch (IOException | RuntimeException failure) {
      this.banks = new LinkedHashMap<>();
      this.pending.replace(List.of());
      this.readable = false;
    }
  }

  /**
   * Locale.ROOT keeps the lowering independent of the default locale, so keys match on every
   * system.
   */
  static String key(String name) {
    return name.toLowerCase(Locale.ROOT);
  }

  static boolean validName(String name) {
    return name != null && NAME.matcher(name).matches();
  }

  synchronized boolean readable() {
    return readable;
  }

  /**
   * A null name gives an empty result instead of an exception.
   */
  synchronized Optional<Bank> get(String name) {
    return name == null ? Optional.empty() : Optional.ofNullable(banks.get(key(name)));
  }
  synchronized List<Bank> all() { return List.copyOf(banks.values()); }
  synchronized int size() { return banks.size(); }
  synchronized long total() { return banks.values().stream().mapToLong(Bank::balance).sum(); }

  synchronized int ownedBy(UUID player) {
    return (int) banks.values().stream().filter(b -> b.owner().equals(player)).count();
  }

  synchronized List<Bank> of(UUID player) {
    return banks.values().stream().filter(b -> b.member(player)).sorted(Comparator.comparing(b -> key(b.name())))
        .toList();
  }

  /**
   * Checks run in this order: storage readiness, name format, uniqueness, then capacity. A
   * negative maxOwned counts as 0 and blocks every creation; with maxOwned 2 and two banks already
   * owned, the result is "capacity". The new bank starts with balance 0 and is created at now.
   */
  synchronized Bank create(String name, UUID owner, long now, int maxOwned) throws IOException {
    requireReady();
    if (!validName(name)) {
      throw new IOException("name");
    }
    if (banks.containsKey(key(name))) {
      throw new IOException("taken");
    }
    if (banks.size() >= CAPACITY || ownedBy(owner) >= Math.max(0, maxOwned)) {
      throw new IOException("capacity");
    }
    Bank bank = new Bank(name, owner, List.of(), 0, now, List.of());
    Map<String, Bank> next = new LinkedHashMap<>(banks);
    next.put(key(name), bank);
    save(next);
    return bank;
  }

  /**
   * admin skips the ownership check. The member check also rejects the owner. The limit is the
   * smaller of MAX_MEMBERS and maximum, so maximum 10 with 10 members gives "members". A
   * zero-delta "add:<member>:<deposit>:<withdraw>:<single>:<daily>" entry is logged.
   */
  synchronized Bank invite(String name, UUID actor, UUID member, int maximum, Allowance rule, boolean admin, long now)
      throws IOException {
    Bank bank = existing(name);
    if (!admin && !bank.owner().equals(actor)) {
      throw new IOException("not-owner");
    }
    if (bank.member(member)) {
      throw new IOException("member");
    }
    if (bank.members().size() >= Math.min(MAX_MEMBERS, maximum)) {
      throw new IOException("members");
    }
    if (!rule.valid()) {
      throw new IOException("invalid");
    }
    ArrayList<UUID> members = new ArrayList<>(bank.members());
    members.add(member);
    LinkedHashMap<UUID, Allowance> rules = new LinkedHashMap<>(bank.permissions());
    rules.put(member, rule);
    Bank updated = new Bank(bank.name(), bank.owner(), List.copyOf(members), bank.balance(),
        bank.created(), bank.log(), rules, bank.spending());
    return put(updated.with(bank.balance(), new Entry(now, actor,
            "add:" + member + ":" + rule.deposit() + ":" + rule.withdraw() + ":" + rule.single()
                + ":" + rule.daily(), 0, bank.balance())));
  }

  /**
   * Logs the owner as the actor, at the current wall-clock time.
   */
  synchronized Bank removeMember(String name, UUID member) throws IOException {
    return removeMember(name, member, existing(name).owner(), System.currentTimeMillis());
  }

  /**
   * Only listed members can be removed, so the owner always gets "member". This method checks no
   * actor authority; its rule is dropped through withMembers.
   */
  synchronized Bank removeMember(String name, UUID member, UUID actor, long now) throws IOException {
    Bank bank = existing(name);
    if (!bank.members().contains(member)) {
      throw new IOException("member");
    }
    List<UUID> members = new ArrayList<>(bank.members());
    members.remove(member);
    return put(bank.withMembers(members).with(bank.balance(),
        new Entry(now, actor, "remove:" + member, 0, bank.balance())));
  }

  /**
   * Replaces the member's rule and logs a zero-delta "policy:..." entry. Today's spending is kept,
   * so a lowered daily limit counts what was already withdrawn today.
   */
  synchronized Bank allowance(String name, UUID actor, UUID member, Allowance allowance, long now,
      boolean admin) throws IOException {
    Bank bank = existing(name);
    if (!admin && !bank.owner().equals(actor)) {
      throw new IOException("not-owner");
    }
    if (!bank.members().contains(member)) {
      throw new IOException("not-member");
    }
    if (allowance == null || !allowance.valid()) {
      throw new IOException("invalid");
    }
    Map<UUID, Allowance> rules = new LinkedHashMap<>(bank.permissions());
    rules.put(member, allowance);
    Bank updated = new Bank(bank.name(), bank.owner(), bank.members(), bank.balance(),
        bank.created(), bank.log(), rules, bank.spending());
    return put(updated.with(bank.balance(), new Entry(now, actor, "policy:" + member + ":"
        + allowance.deposit() + ":" + allowance.withdraw() + ":" + allowance.single() + ":"
        + allowance.daily(), 0, bank.balance())));
  }

  synchronized Bank change(String name, long delta, UUID actor, String kind, long now, long maximum)
      throws IOException {
    return change(name, delta, actor, kind, now, maximum, List.of());
  }

  /**
   * Deposits are capped at min(2,147,483,647, maximum); balance 900 with maximum 1,000 and delta
   * 200 gives 1,100, so "full". Withdrawals only need a non-negative result. The bank and
   * pending.with(intents) go out in one write. The return value is the bank as it was before the
   * change.
   */
  synchronized Bank change(String name, long delta, UUID actor, String kind, long now, long maximum,
      List<PendingBookings.Intent> intents) throws IOException {
    Bank bank = existing(name);
    if (delta == 0) {
      throw new IOException("invalid");
    }
    long next = bank.balance() + delta;
    if (next < 0) {
      throw new IOException("insufficient");
    }
    if (delta > 0 && next > Math.min(2_147_483_647L, maximum)) {
      throw new IOException("full");
    }
    Map<String, Bank> nextBanks = new LinkedHashMap<>(banks);
    nextBanks.put(key(name), bank.with(next, new Entry(now, actor, kind, delta, next)));
    save(nextBanks, pending.with(intents));
    return bank;
  }

  synchronized Bank remove(String name) throws IOException {
    return remove(name, List.of());
  }

  /**
   * The archive copy, closed-banks/<key>-<created>.json next to the ledger file, is written first;
   * if that write fails, the bank stays. If save fails after the archive is written, archived
   * hides the leftover file because a live bank with the same created still exists.
   */
  synchronized Bank remove(String name, List<PendingBookings.Intent> intents) throws IOException {
    Bank bank = existing(name);
    Path archive = file.resolveSibling("closed-banks").resolve(key(name) + "-" + bank.created() + ".json");
    Files.createDirectories(archive.getParent());
    writer.write(archive, GSON.toJson(bank).getBytes(StandardCharsets.UTF_8));
    Map<String, Bank> next = new LinkedHashMap<>(banks);
    next.remove(key(name));
    save(next, pending.with(intents));
    return bank;
  }

  /**
   * The glob can match other banks, for example "ab-c-5.json" for name "ab", so equalsIgnoreCase
   * filters those out. One file over 16 MiB aborts the whole listing, and parse errors are
   * rethrown as IOException("archive").
   */
  synchronized List<Bank> archived(String name) throws IOException {
    if (!validName(name)) {
      return List.of();
    }
    Path folder = file.resolveSibling("closed-banks");
    if (!Files.isDirectory(folder)) {
      return List.of();
    }
    ArrayList<Bank> result = new ArrayList<>();
    try (DirectoryStream<Path> paths = Files.newDirectoryStream(folder, key(name) + "-*.json")) {
      for (Path path : paths) {
        if (Files.size(path) > 16L * 1024L * 1024L) {
          throw new IOException("archive");
        }
        Bank bank = GSON.fromJson(Files.readString(path), Bank.class);
        if (bank == null || !name.equalsIgnoreCase(bank.name())
            || get(name).filter(b -> b.created() == bank.created()).isPresent()) {
          continue;
        }
        result.add(bank);
      }
      return result;
    } catch (RuntimeException invalid) {
      throw new IOException("archive", invalid);
    }
  }

  synchronized List<PendingBookings.Intent> pending() {
    return pending.list();
  }

  synchronized void rebase(long revision) {
    pending.rebase(revision);
  }

  /**
   * Keeps only the intents that pending.after(savedRevision) returns. It returns false without
   * writing when storage is unreadable, nothing is pending, or no intent would be dropped.
   */
  synchronized boolean acknowledge(long savedRevision) throws IOException {
    if (!readable || pending.isEmpty()) {
      return false;
    }
    List<PendingBookings.Intent> rest = pending.after(savedRevision);
    if (rest.size() == pending.list().size()) {
      return false;
    }
    save(banks, rest);
    return true;
  }

  /**
   * Puts a bank back under its key without checks, overwriting the current state; the pending
   * intents are kept.
   */
  synchronized void restore(Bank previous) throws IOException {
    requireReady();
    Map<String, Bank> next = new LinkedHashMap<>(banks);
    next.put(key(previous.name()), previous);
    save(next);
  }

  /**
   * Calls requireReady, so every mutation that goes through this method fails with "storage" when
   * the file could not be loaded.
   */
  private Bank existing(String name) throws IOException {
    requireReady();
    Bank bank = name == null ? null : banks.get(key(name));
    if (bank == null) {
      throw new IOException("unknown");
    }
    return bank;
  }

  private Bank put(Bank bank) throws IOException {
    Map<String, Bank> next = new LinkedHashMap<>(banks);
    next.put(key(bank.name()), bank);
    save(next);
    return bank;
  }

  private void requireReady() throws IOException {
    if (!readable) {
      throw new IOException("storage");
    }
  }

  private void save(Map<String, Bank> next) throws IOException {
    save(next, pending.list());
  }

  /**
   * The pending key is written only when intents exist. A document over 16 MiB is refused with
   * "capacity" before anything is written. The in-memory state changes only after writer.write
   * returns, so a thrown write leaves the previous banks and intents in place.
   */
  private void save(Map<String, Bank> next, List<PendingBookings.Intent> nextPending) throws IOException {
    JsonObject root = new JsonObject();
    root.addProperty("schema", 1);
    root.add("banks", GSON.toJsonTree(next.values()));
    if (!nextPending.isEmpty()) {
      root.add("pending", GSON.toJsonTree(nextPending));
    }
    byte[] bytes = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    if (bytes.length > 16 * 1024 * 1024) {
      throw new IOException("capacity");
    }
    writer.write(file, bytes);
    banks = next;
    pending.replace(nextPending);
  }
}
