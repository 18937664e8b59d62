/*
 * Marks a dividend as one kind of corporate action.
 */
package com.fenvetro.tos.chartdata;

public class DividendData extends CorporateAction {
}
