package com.fenvetro.tos.chartdata;

/**
 * The answer to a {@link DataRequest}.
 */
public class DataResponse<R extends DataRequest> {
}
