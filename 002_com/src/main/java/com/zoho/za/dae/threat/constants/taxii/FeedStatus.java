/*
 * Enumerates feed polling states, each paired with a numeric code via getValue.
 */
package com.zoho.za.dae.threat.constants.taxii;

public enum FeedStatus {
	POLL_WAITING(0L),
	IDLE(2L),
	POLLING(1L),
	POLL_FAILED(3L);
	long value;

	FeedStatus(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
