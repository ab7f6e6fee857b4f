/* Stand-in for the Vault economy API (not the real library): the methods local.xpeconomy implements. */
package net.milkbowl.vault2.economy;

public enum AccountPermission { DEPOSIT, WITHDRAW, BALANCE, TRANSFER_OWNERSHIP, INVITE_MEMBER, REMOVE_MEMBER, CHANGE_MEMBER_PERMISSION, OWNER, DELETE }
