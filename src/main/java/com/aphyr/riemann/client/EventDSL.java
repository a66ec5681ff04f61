/*
 * Collects one protobuf Event through chained setters, each returning this, and send builds it and
 * posts it with the client's sendEvents, which blocks for the server's reply. The builder is kept
 * after send, so a second send posts the same fields again.
 */
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto;

import java.util.Arrays;

/** Fills one event field by field; send() hands it to the client. */
public class EventDSL {
	private final AbstractRiemannClient client;
	private final Proto.Event.Builder event = Proto.Event.newBuilder();

	public EventDSL(AbstractRiemannClient client) {
		this.client = client;
	}

	public EventDSL time(long time) {
		event.setTime(time);
		return this;
	}

	public EventDSL state(String state) {
		event.setState(state);
		return this;
	}

	public EventDSL service(String service) {
		event.setService(service);
		return this;
	}

	public EventDSL host(String host) {
		event.setHost(host);
		return this;
	}

	public EventDSL description(String description) {
		event.setDescription(description);
		return this;
	}

	/**
	 * Appends to the tags already present, so two calls add both sets.
	 */
	public EventDSL tags(String... tags) {
		event.addAllTags(Arrays.asList(tags));
		return this;
	}

	public EventDSL ttl(float ttl) {
		event.setTtl(ttl);
		return this;
	}

	public EventDSL metric(double metric) {
		event.setMetric(metric);
		return this;
	}

	public void send() {
		client.sendEvents(event.build());
	}
}
