package pl.meldetro.securemail.widget;

/**
 * The configuration a widget data set is built for; WidgetDataSet only holds it.
 */
class WidgetConfiguration {
}
