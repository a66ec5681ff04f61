/*
 * Wraps a one-thread scheduled executor whose thread is a daemon, so pending jobs do not keep the
 * JVM alive; every forwards to scheduleAtFixedRate, waiting delay before the first run.
 */
package com.aphyr.riemann.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs tasks at a fixed rate on daemon threads. */
public class RiemannScheduler {
	public interface Task {
		void run(AbstractRiemannClient client);
	}

	/**
	 * A single thread runs the jobs one after another, so a slow job holds up the others.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	public ScheduledFuture<?> every(long interval, long delay, TimeUnit unit, Runnable runnable) {
		return executor.scheduleAtFixedRate(runnable, delay, interval, unit);
	}
}
