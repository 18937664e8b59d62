package com.fenvetro.tos.chartdata;

/**
 * A request for chart data.
 */
public class DataRequest {
}
