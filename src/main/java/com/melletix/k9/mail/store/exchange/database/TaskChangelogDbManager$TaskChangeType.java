/*
 * Kinds of task change, whose ordinal is stored in TaskChangelog.ChangeType, so their order
 * matters.
 */
package com.melletix.k9.mail.store.exchange.database;

public enum TaskChangelogDbManager$TaskChangeType {
	INSERTED,
	UPDATED,
	DELETED;
}
