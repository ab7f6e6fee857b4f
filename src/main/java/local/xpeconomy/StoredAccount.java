package local.xpeconomy;

import java.util.UUID;

/** Gespeicherte Kontodaten eines Spielers. */
record StoredAccount(UUID uuid, String name, long balance, boolean initialized) {}
