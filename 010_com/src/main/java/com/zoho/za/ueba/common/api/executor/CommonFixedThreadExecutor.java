/*
 * An Executor singleton that hands every task to a single worker thread, so tasks run one at a
 * time. While that thread is busy, new tasks wait in a priority queue. That queue orders them by
 * natural ordering rather than submission order, so queued tasks must be Comparable.
 */
package com.zoho.za.ueba.common.api.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommonFixedThreadExecutor implements Executor
{
	private static final int MAX_THREADS = 1;
	private static CommonFixedThreadExecutor executor = null;
	private ExecutorService service = null;
	
	private CommonFixedThreadExecutor()
	{
		service = new ThreadPoolExecutor(MAX_THREADS,MAX_THREADS,0L,TimeUnit.MILLISECONDS,new PriorityBlockingQueue<Runnable>());
	}
	public static Executor getInstance()
	{
		if(executor == null)
		{
			executor = new CommonFixedThreadExecutor();
		}
		return executor;
	}

	@Override
	public void execute(Runnable command)
	{
		service.execute(command);
		
	}
}
