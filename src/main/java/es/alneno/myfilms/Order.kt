/*
 * Sort choices for the list; Settings.getOrder turns a stored name into one.
 */
package es.alneno.myfilms

enum class Order {
    NONE,
    TITLE,
    DATE,
    DATE_INVERSE
}
