package com.mitaren.general;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the submitted tasks on as many threads as there are processors.
 */
public class MultiThreadJob
{
	private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	private List<Runnable> tasks = new ArrayList<Runnable>();
	private List<Future<?>> futures = new ArrayList<Future<?>>();

	public void submitTask(Runnable task)
	{
		tasks.add(task);
		futures.add(executor.submit(task));
	}

	/**
	 * Waits until every submitted task ran, and returns them in the order they were submitted.
	 */
	public List<Runnable> getResults() throws InterruptedException, ExecutionException
	{
		try
		{
			for(Future<?> future : futures)
				future.get();
		}
		finally
		{
			executor.shutdown();
		}
		return tasks;
	}
}
