package com.zoho.za.commons.ttl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds a boolean that the scheduled task inverts when the ttl expires.
 */
public class TTLBoolean {
	 private Boolean value;
	 private  long ttlDuration;
	 private TimeUnit timeUnit;
	 private boolean recursive;
	 private final Runnable runnable;
	 /**
	    * Handle for scheduled execution -used to cancel if necessary
	    */
	    private ScheduledFuture<?> scheduleHandler;
            /**constuction of TTLBoolean -initialises the runnable that flips the value once the ttl expires
            *     */
	public TTLBoolean(boolean ttlValue,long ttlDuration,final TimeUnit timeUnit,boolean recursive)
	{
		this.value=ttlValue;
		this.recursive=recursive;
		this.ttlDuration = ttlDuration;
		this.timeUnit = timeUnit;
		this.runnable = 
				new Runnable() {
							public void run() {
									// Runs on a scheduler thread and flips the value rather than
									// setting a fixed one.
									if(value == true)	{
									value=false;
								}else {
									value =true;
								}
							}
						};
		scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
	}
	/***get the value-will reschedule the TTL task when recursive  */
	public Boolean getValue() { 
		// Each read moves the expiry a full ttl away from now.
		if(this.recursive){
			scheduleHandler.cancel(true);
			scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
			}
		return this.value;
	}
}
