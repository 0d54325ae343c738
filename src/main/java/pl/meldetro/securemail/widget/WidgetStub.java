/*
 * Declares an empty package-private class with no members.
 */
package pl.meldetro.securemail.widget;

class WidgetStub {
}
