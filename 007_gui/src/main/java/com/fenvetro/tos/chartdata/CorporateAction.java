package com.fenvetro.tos.chartdata;

/**
 * An event of a company that touches its stock: a dividend, a split or an earnings report.
 */
public abstract class CorporateAction {
}
