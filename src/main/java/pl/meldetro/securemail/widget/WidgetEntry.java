package pl.meldetro.securemail.widget;

/**
 * One row of a widget data set; WidgetDataSet only stores and returns it.
 */
class WidgetEntry {
}
