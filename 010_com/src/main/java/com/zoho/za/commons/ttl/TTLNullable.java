package com.zoho.za.commons.ttl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds a value that is set to null when the ttl expires.
 */
public class TTLNullable<T> {
	 private  T value;
	 private  long ttlDuration;
	 private TimeUnit timeUnit;
	 private boolean recursive;
	 private final Runnable runnable;
	 /**
	    * Handle for scheduled execution -used to cancel if necessary
	    */
	    private ScheduledFuture<?> scheduleHandler;
	    /**construction of TTLNullable initialised with the specified ttlValue -initialises the runnable that clears the value once the ttl expires
	     */
	public TTLNullable(T ttlValue,long ttlDuration,final TimeUnit timeUnit,boolean recursive)
	{
		this.value=ttlValue;
		this.recursive=recursive;
		this.ttlDuration = ttlDuration;
		this.timeUnit = timeUnit;
		this.runnable = 
				new Runnable() {
					public void run() {
						if(value!= null) {
							value=null;
						}
					}
				};
		scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
	}
	/**return the value-will reschedule the TTL task when recursive  */
	public T getValue() { 
		// Rescheduling happens even after expiry, but the value stays null.
		if(this.recursive){
			scheduleHandler.cancel(true);
			scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
			}
		return this.value;
	}
}
