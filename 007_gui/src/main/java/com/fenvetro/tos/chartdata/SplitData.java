/*
 * Marks a stock split as one kind of corporate action.
 */
package com.fenvetro.tos.chartdata;

public class SplitData extends CorporateAction {
}
