/* Stand-in for the Vault economy API (not the real library): the methods local.xpeconomy implements. */
package net.milkbowl.vault2.economy;

public enum AccountPermission { }
