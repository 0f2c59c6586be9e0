package com.zoho.za.commons.ttl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds a number that is reset to zero when the ttl expires.
 */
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
								// Uses zero of the value's own boxed type so callers' casts to T
								// keep holding.
								value=zeroOf(value); 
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
		/**returns a zero of the same numeric type as the given value, Integer otherwise */
		@SuppressWarnings("unchecked")
		private T zeroOf(T current) {
			if(current instanceof Long) { return (T) Long.valueOf(0L); }
			if(current instanceof Double) { return (T) Double.valueOf(0d); }
			if(current instanceof Float) { return (T) Float.valueOf(0f); }
			if(current instanceof Short) { return (T) Short.valueOf((short) 0); }
			if(current instanceof Byte) { return (T) Byte.valueOf((byte) 0); }
			// A null value, Integer, or any other Number subtype such as BigDecimal gets an
			// Integer zero.
			return (T) new Integer(0);
		}
	}
