package com.melletix.k9.search;

import com.melletix.k9.Account;
import com.melletix.k9.search.SearchSpecification.SearchCondition;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a tree of search conditions into an SQL selection over the messages of an account's
 * local store; the values go into the selection arguments.
 */
public class SqlQueryBuilder {

    /**
     * Appends the selection for the tree to query and its values to selectionArgs. Exchange
     * accounts keep messages in the Email table, the others in the messages table. In a remote
     * search the server has matched the message text, which may not be stored here, so text
     * conditions are not tested again. A condition not tested leaves the result to the others:
     * true beside AND, false beside OR.
     */
    public static void buildWhereClause(Account account, ConditionsTreeNode node, StringBuilder query,
            List<String> selectionArgs, boolean remoteSearch) {
        buildWhereClause(account, node, query, selectionArgs, remoteSearch, "1");
    }

    private static void buildWhereClause(Account account, ConditionsTreeNode node, StringBuilder query,
            List<String> selectionArgs, boolean remoteSearch, String untested) {
        if (node == null) {
            return;
        }
        if (node.left == null && node.right == null) {
            appendCondition(account, node.condition, query, selectionArgs, remoteSearch, untested);
        } else {
            String neutral = node.operator == ConditionsTreeNode.Operator.OR ? "0" : "1";
            query.append("(");
            buildWhereClause(account, node.left, query, selectionArgs, remoteSearch, neutral);
            query.append(") ").append(node.operator.name()).append(" (");
            buildWhereClause(account, node.right, query, selectionArgs, remoteSearch, neutral);
            query.append(")");
        }
    }

    private static void appendCondition(Account account, SearchCondition condition, StringBuilder query,
            List<String> selectionArgs, boolean remoteSearch, String untested) {
        String column = getColumnName(account, condition.field);
        if (column == null || (remoteSearch && condition.field == SearchSpecification.Searchfield.MESSAGE_CONTENTS)) {
            // folders are chosen apart from the conditions
            query.append(untested);
            return;
        }
        query.append(column);
        switch (condition.attribute) {
            case CONTAINS:
                query.append(" LIKE ?");
                selectionArgs.add("%" + condition.value + "%");
                break;
            case NOT_CONTAINS:
                query.append(" NOT LIKE ?");
                selectionArgs.add("%" + condition.value + "%");
                break;
            case EQUALS:
                query.append(" = ?");
                selectionArgs.add(condition.value);
                break;
            case BEFORE:
                query.append(" < ?");
                selectionArgs.add(condition.value);
                break;
            case AFTER:
                query.append(" > ?");
                selectionArgs.add(condition.value);
                break;
            case NOT_EQUALS:
                query.append(" != ?");
                selectionArgs.add(condition.value);
                break;
            case STARTSWITH:
                query.append(" LIKE ?");
                selectionArgs.add(condition.value + "%");
                break;
            case NOT_STARTSWITH:
                query.append(" NOT LIKE ?");
                selectionArgs.add(condition.value + "%");
                break;
            case ENDSWITH:
                query.append(" LIKE ?");
                selectionArgs.add("%" + condition.value);
                break;
            case NOT_ENDSWITH:
                query.append(" NOT LIKE ?");
                selectionArgs.add("%" + condition.value);
                break;
        }
    }

    private static String getColumnName(Account account, SearchSpecification.Searchfield field) {
        boolean eas = account.supportsEas();
        switch (field) {
            case SUBJECT:
                return "subject";
            case DATE:
                return eas ? "DateReceived" : "date";
            case SENDER:
                return eas ? "From_list" : "sender_list";
            case TO:
                return "to_list";
            case CC:
                return "cc_list";
            case BCC:
                return "bcc_list";
            case READ:
            case FLAGGED:
                return "flags";
            case MESSAGE_CONTENTS:
                return "preview";
            default:
                return null;
        }
    }

    /**
     * Puts the prefix before each of the columns where the selection names it without a table.
     */
    public static String addPrefixToSelection(String[] columnNames, String prefix, String selection) {
        String result = selection;
        for (String columnName : columnNames) {
            result = result.replaceAll("(?<![.\\w])" + Pattern.quote(columnName) + "(?!\\w)",
                    Matcher.quoteReplacement(prefix + columnName));
        }
        return result;
    }
}
