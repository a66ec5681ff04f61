package com.aphyr.riemann.client;

/** A value computed off the caller's thread. */
public interface IPromise<T> {
	/** Waits for the value and returns it. */
	T deref();
}
