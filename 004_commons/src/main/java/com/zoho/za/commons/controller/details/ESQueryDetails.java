/*
 * Holds one tracked search: when it was added (epoch milliseconds), its pending future, a text
 * description, and whether clearQueryMap may cancel it.
 */
package com.zoho.za.commons.controller.details;

import com.zoho.za.commons.controller.ESQueryController;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.search.SearchResponse;

public class ESQueryDetails {

	private Long addedTime;
	private ListenableActionFuture<SearchResponse> actionFuture;
	private String queryDetails;
	private boolean isCancellable;

	public ESQueryDetails(Long addedTime, ListenableActionFuture<SearchResponse> actionFuture, String queryDetails,
						  boolean isCancellable) {

		this.addedTime = addedTime;
		this.actionFuture = actionFuture;
		this.queryDetails = queryDetails;
		this.isCancellable = isCancellable;
	}

	public String getQueryDetails() {

		return queryDetails;
	}

	public ListenableActionFuture<SearchResponse> getActionFuture() {

		return actionFuture;
	}

	public boolean isCancellable() {

		return isCancellable;
	}

	public void setActionFuture(ListenableActionFuture<SearchResponse> actionFuture) {
		this.actionFuture = actionFuture;
	}

	public void setCancellable(boolean cancellable) {
		isCancellable = cancellable;
	}

	public void setQueryDetails(String reportDetails) {
		this.queryDetails = reportDetails;
	}

	public Long getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(Long addedTime) {
		this.addedTime = addedTime;
	}

	@Override
	public String toString() {
		return "ESQueryDetails{" +
				"addedTime=" + ESQueryController.getInstance().getFormatter().format(addedTime) +
				", queryDetails='" + queryDetails + '\'' +
				", isCancellable=" + isCancellable +
				'}';
	}
}
