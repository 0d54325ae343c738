package com.melletix.k9.mail.exchange.tasks.row;

/**
 * Enum which provides type for list of tasks.
 */
public enum TaskListElementType {
    /**
     * Ordinals are returned as row view types, so reordering the constants changes those values.
     */
    SECURE_MAIL_EXCHANGE_TASK_ROW,
    ACTION_ADD_ROW,
    SEPARATOR
}
