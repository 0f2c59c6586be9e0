package com.zoho.za.commons.ttl;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

	/**closable holder
	*/
public class TTLClosable<T extends Closeable>
{
		/**
		 * Holds a Closeable that is closed when the ttl expires.
		 */
		private T value;
		 private  long ttlDuration;
		 private TimeUnit timeUnit;
		 private boolean recursive;
		 private final Runnable runnable;
		 /**
		    * Handle for scheduled execution -used to cancel if necessary
		    */
		    private ScheduledFuture<?> scheduleHandler;
		/** 
		 * construction of closable holder with the specified initial value -initialises the runnable that closes the value once the ttl expires**/
		public TTLClosable(T ttlValue,long ttlDuration,final TimeUnit timeUnit,boolean recursive)
		{
			this.value=ttlValue;
			this.recursive=recursive;
			this.ttlDuration = ttlDuration;
			this.timeUnit = timeUnit;
			final TTLClosable<T> ttlClosable =this;
			this.runnable = 
					new Runnable() {
								public void run() {
									// Locks the holder so the expiry close cannot interleave with
									// getValue or clearValue.
									synchronized(ttlClosable)
									{
									// The task closes the value but does not null it, so getValue
									// can return a closed resource.
									if(value!= null) {
										try {
											value.close();
										} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
								};
			scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
		}
		public  T getValue() { 
			synchronized(this){
			if(this.recursive){
				// Cancels with interruption, then restarts the full ttl.
				scheduleHandler.cancel(true);
				scheduleHandler = TTLUtils.schedule(runnable,ttlDuration,timeUnit);
				}
			return this.value;
		}
	}
	/**close the value immediately, cancel the TTL task and set value to null.  */
	public T clearValue() {
		synchronized(this) {
			// Cancels the pending expiry so the value is not closed twice by the task.
			if(scheduleHandler != null) {
				scheduleHandler.cancel(true);
		}
			try {
				this.value.close();
			} catch (IOException e) {
			e.printStackTrace();
		}
			T tempValue = this.value;
			// Later getValue calls return null.
			this.value = null;
			return tempValue;
		}

	}
}
