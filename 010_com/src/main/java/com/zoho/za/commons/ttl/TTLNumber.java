package com.zoho.za.commons.ttl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TTLNumber<T extends Number> {

	     private  T value;
		 private  long ttlDuration;
		 private TimeUnit timeUnit;
		 private boolean recursive;
		 private final Runnable runnable;
		 /**
		    * Handle for scheduled execution -used to cancel if necessary
		    */
		    private ScheduledFuture<?> scheduleHandler;
		    /**construction of TTLNumber initialised with the specified ttlValue. initialises the runnable that resets the value to 0 once the ttl expires
		     */
		public TTLNumber(T ttlValue,long ttlDuration,final TimeUnit timeUnit,boolean recursive)
		{
			this.value=ttlValue;
			this.recursive=recursive;
			this.ttlDuration = ttlDuration;
			this.timeUnit = timeUnit;
			this.runnable = 
					new Runnable() {
						@SuppressWarnings("unchecked")
						public void run() {
								value=(T) new Integer(0); 
							}
					};
			scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
		}
		/**return the value-will reschedule the TTL task when recursive  */
		public T getValue() { 
			if(this.recursive){
				scheduleHandler.cancel(true);
				scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
				}
			return this.value;
		}
	}
