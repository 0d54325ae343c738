/*
 * An empty public class that declares no fields, methods or constructors.
 */
package com.melletix.k9.activity.messagelist;

public class MessageListConstants {
}
