/*
 * Marks an earnings report as one kind of corporate action.
 */
package com.fenvetro.tos.chartdata;

public class EarningsData extends CorporateAction {
}
