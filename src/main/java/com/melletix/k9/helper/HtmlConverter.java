package com.melletix.k9.helper;

import android.text.Html;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between plain text and HTML for message bodies.
 */
public class HtmlConverter {
    private static final Pattern HIDDEN = Pattern.compile(
            "<(head|style|script|title)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern LINE_BREAK = Pattern.compile(
            "<br\\b[^>]*>|</(p|div|tr|h[1-6]|li|blockquote|table)\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    /**
     * The text of an HTML document: no tags, comments, styles or scripts; line breaks where the
     * HTML breaks lines; character references decoded.
     */
    public static String htmlToText(String html) {
        if (html == null) {
            return null;
        }
        String text = COMMENT.matcher(html).replaceAll("");
        text = HIDDEN.matcher(text).replaceAll("");
        text = text.replaceAll("[\r\n]+", " ");
        text = LINE_BREAK.matcher(text).replaceAll("\n");
        text = TAG.matcher(text).replaceAll("");
        return decodeEntities(text).replace('\u00a0', ' ').trim();
    }

    private static String decodeEntities(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1);
            String replacement;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                replacement = codePointText(entity.substring(2), 16, m.group());
            } else if (entity.startsWith("#")) {
                replacement = codePointText(entity.substring(1), 10, m.group());
            } else if (entity.equalsIgnoreCase("amp")) {
                replacement = "&";
            } else if (entity.equalsIgnoreCase("lt")) {
                replacement = "<";
            } else if (entity.equalsIgnoreCase("gt")) {
                replacement = ">";
            } else if (entity.equalsIgnoreCase("quot")) {
                replacement = "\"";
            } else if (entity.equalsIgnoreCase("apos")) {
                replacement = "'";
            } else if (entity.equalsIgnoreCase("nbsp")) {
                replacement = "\u00a0";
            } else {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String codePointText(String digits, int radix, String original) {
        try {
            return new String(Character.toChars(Integer.parseInt(digits, radix)));
        } catch (IllegalArgumentException e) {
            return original;
        }
    }

    /**
     * Plain text as HTML: special characters escaped, lines broken with &lt;br&gt;.
     */
    public static String textToHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\r':
                    break;
                case '\n':
                    sb.append("<br />");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Styled text, as edited, as HTML.
     */
    public static String toHtml(Spanned text) {
        return Html.toHtml(text);
    }
}
