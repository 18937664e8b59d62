/*
 * Abstract base that declares a request and response pair plus factories for live lists of
 * dividend, split and earnings data, with every behaviour left to subclasses.
 */
package com.fenvetro.tos.gui.centrals;

import com.fenvetro.tos.chartdata.DataRequest;
import com.fenvetro.tos.chartdata.DataResponse;
import com.fenvetro.tos.chartdata.DividendData;
import com.fenvetro.tos.chartdata.EarningsData;
import com.fenvetro.tos.chartdata.SplitData;

public abstract class WatchCentral {
		
    protected abstract void sendRequest(DataRequest request);
	
    /**
     * The wildcard lets a single method receive responses for any DataRequest subtype.
     */
    protected abstract void processResponse(DataResponse<? extends DataRequest> response);
	
	public abstract LiveList<DividendData> createDividendList();
	
	public abstract LiveList<SplitData> createSplitList();

	public abstract LiveList<EarningsData> createEarningsList();
}
