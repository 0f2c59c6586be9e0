package com.zoho.za.commons.ttl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TTLUtils {
	/**
	 * One executor is shared by every TTL holder and is created on first use. Its threads are
	 * non-daemon.
	 */
	private static ScheduledExecutorService tTLSCHEDULER; 
	/**Get the shared ScheduledExecutorService instance -created lazily with a core pool of 50 threads
	 */
	public synchronized static ScheduledExecutorService getScheduler() {
		if(tTLSCHEDULER == null) {
			tTLSCHEDULER = Executors.newScheduledThreadPool(50);
		}
		return tTLSCHEDULER;
	}
	public static ScheduledFuture<?> schedule(Runnable closer,long ttlDuration,TimeUnit timeUnit) {
    // First run comes after ttlDuration, then repeats every 10000 units of the same timeUnit.
    final ScheduledFuture<?> closeHandle = getScheduler().scheduleAtFixedRate(closer,ttlDuration,10000, timeUnit);
    /** set up another task to cancel closeHandle. Cannot do that at schedule() above because the closeHandle required for that won't be initialized until schedule() returns -Parameters: closer - the task to execute,	ttlDuration - the time from now to delay execution timeUnit - the time unit of the ttlDuration**/
    getScheduler().schedule(new Runnable() {
      public void run() {
        //cancel the repeating task so it does not run again
        closeHandle.cancel(true);
      }
    },ttlDuration + 1000,timeUnit);
    return closeHandle;
  }
}
