/*
 * Runnable indexer whose methods do nothing; the queue check always returns true.
 */
package com.adventnet.logsearch.index.api;

@Deprecated 
public class LogIndexer implements Runnable
{
	public void run()
	{
		
	}

	@Deprecated
	public void closeAllWriters ()
	{
	
	}

	@Deprecated
	public static boolean isEmptyExecutorQueue () 
	{
		return true;
	}

}
