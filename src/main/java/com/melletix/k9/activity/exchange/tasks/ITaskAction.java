/*
 * Declares an empty interface for task actions, with no members.
 */
package com.melletix.k9.activity.exchange.tasks;

public interface ITaskAction {
}
