package com.melletix.k9.search;

import com.melletix.k9.mail.store.ImapStore;

import java.text.Normalizer;

/**
 * Generates an IMAP query for a search specification.
 */
public class ImapQueryBuilder {
	/**
	 * Appends the IMAP query for the condition tree to the queryBuff.
	 *
	 * @param conditionsTreeNode The condition tree to generate the query for.
	 * @param queryBuff The query buffer to append the generated query to.
	 */
	public static void appendQuery(ConditionsTreeNode conditionsTreeNode, StringBuilder queryBuff) {
		appendNode(conditionsTreeNode, queryBuff);
	}

	/**
	 * A node without children is a condition. OR nodes emit OR as a prefix; AND nodes wrap their
	 * keys in parentheses, since IMAP ANDs keys that sit next to each other. Example: OR of
	 * SUBJECT a and FROM b gives "OR SUBJECT <a> FROM <b> ".
	 */
	private static void appendNode(ConditionsTreeNode conditionsTreeNode, StringBuilder queryBuff) {
		if (conditionsTreeNode == null) {
			return;
		}
		if (conditionsTreeNode.left == null && conditionsTreeNode.right == null) {
		    SearchSpecification.SearchCondition condition = conditionsTreeNode.condition;
			switch (condition.field) {
			// Folders select where to search, so they add nothing to the query.
			case FOLDER: {
				// folders are not part of the query
			}
			break;
			default:
				appendCondition(condition, queryBuff);
			}
		} else {
			boolean isOr = conditionsTreeNode.operator == ConditionsTreeNode.Operator.OR;
			int start = queryBuff.length();
			if (isOr) {
				queryBuff.append(conditionsTreeNode.operator +" ");
			} else {
				queryBuff.append("(");
			}

			appendNode(conditionsTreeNode.left, queryBuff);
			appendNode(conditionsTreeNode.right, queryBuff);
			if (!isOr) {
				if (queryBuff.length() == start + 1) {
					queryBuff.setLength(start);
				} else {
					if (queryBuff.charAt(queryBuff.length() - 1) == ' ') {
						queryBuff.setLength(queryBuff.length() - 1);
					}
					queryBuff.append(") ");
				}
			}
		}

	}

	private static void appendCondition(SearchSpecification.SearchCondition condition,
			StringBuilder queryBuff) {
		queryBuff.append(getKeyword(condition));
	}

	private static String getKeyword(SearchSpecification.SearchCondition condition) {
		String keyWord = null;
		switch (condition.field) {

		//@formatter:off
		case READ: 		keyWord = "SEEN "; 						break;
		case FLAGGED: 	keyWord = "FLAGGED "; 					break;
		case SENDER: 	keyWord = "FROM "; 						break;
		case BCC: 		keyWord = "BCC "; 						break;
		case TO: 		keyWord = "TO "; 						break;
		case CC: 		keyWord = "CC "; 						break;
		case SUBJECT: 	keyWord = "SUBJECT "; 					break;
		case MESSAGE_CONTENTS: keyWord = "TEXT "; 					break;
		case DATE:
			switch(condition.attribute) {
			case BEFORE: 	keyWord = "SENTBEFORE "; 			break;
			case AFTER: 	keyWord = "SENTSINCE "; 			break;
			}
			break;
			//@formatter:on
		case FOLDER:
		case SEARCHABLE:	keyWord = "";	break;
		}
		// Null means the field is unhandled, or DATE has an attribute other than BEFORE or AFTER.
		if (keyWord == null) {
			throw new RuntimeException("Unhandled case - attr:"+condition.attribute+" val:"+condition.value +" field:"+condition.field);
		}
		// Order is NOT prefix, then keyword, then value. Every part ends with a space so
		// concatenated keys stay apart.
		return getNotPrefix(condition) + keyWord + getValueArgument(condition);
	}

	private static String getNotPrefix(SearchSpecification.SearchCondition condition) {

		// Starts-with, ends-with and equals produce the same keyword as contains. Only negation is
		// kept.
		switch(condition.attribute) {
		case EQUALS: 		return "";
		case NOT_EQUALS:	return "NOT ";
		case CONTAINS: 		return "";
		case NOT_CONTAINS: 	return "NOT ";
		case ENDSWITH: 		return "";
		case NOT_ENDSWITH: 	return "NOT ";
		case STARTSWITH: 	return "";
		case NOT_STARTSWITH: return "NOT ";
		}
		return "";
	}

	private static String getValueArgument(SearchSpecification.SearchCondition condition) {
		String value = "";
		// NFD splits accents off, and the non-ASCII strip removes them: "café" becomes "cafe".
		// Characters with no ASCII base are dropped. Only the quoted branch uses this result.
		value = Normalizer.normalize(condition.value,Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		if(needsQuoting(condition.field)) {
			value = ImapStore.encodeString(value) + " ";
		} else if(isFlagField(condition.field) || isSearchableField(condition.field)) {
			// Flag keys such as "SEEN " and the SEARCHABLE key take no argument.
			value = "";
		} else if (condition.field.equals(SearchSpecification.Searchfield.DATE)){
			// Dates are passed raw, without normalization or quoting.
			value = condition.value + " ";
		} else {
			value = condition.value + " ";
		}
		return value;
	}

	/**
	 * Free-text fields go through ImapStore.encodeString.
	 */
	private static boolean needsQuoting(SearchSpecification.Searchfield field) {
		switch (field) {
		case SENDER : return true;
		case BCC : return true;
		case TO : return true;
		case CC : return true;
		case SUBJECT : return true;
		case MESSAGE_CONTENTS: return true;
		}
		return false;
	}

	private static boolean isFlagField(SearchSpecification.Searchfield field) {
		switch (field) {
		case READ : return true;
		case FLAGGED : return true;
		}
		return false;
	}

	private static boolean isSearchableField(SearchSpecification.Searchfield field) {
		switch (field) {
		case SEARCHABLE : return true;
		}
		return false;
	}
}
