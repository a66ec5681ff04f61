/*
 * Sends events and queries to an event server over one TCP connection to localhost port 5555.
 * Every exchange goes through sendRecvMessage, which writes one framed Msg and blocks until one
 * framed reply comes back. The event, ack, query and exception helpers build a Msg and route it
 * there, and the a-prefixed forms run the same call on another thread. connect must run before any
 * send, because out and in stay null until it does. The every overloads all end in one Runnable
 * call on a lazily created scheduler.
 */
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A client of the event server at localhost port 5555. Each message is a 4-byte big-endian
 * length, then the encoded Msg; the reply is framed the same way.
 */
public class AbstractRiemannClient {
	/**
	 * connect replaces socket, out and in together; disconnect closes the socket but leaves all
	 * three fields set.
	 */
	private Socket socket;
	private DataOutputStream out;
	private DataInputStream in;
	/**
	 * Null until the first call to scheduler(), which creates it under the instance lock.
	 */
	private RiemannScheduler scheduler;

	/**
	 * Opens a new socket without touching the previous one, so reconnect is the path that closes
	 * the old socket first.
	 */
	public void connect() {
		try {
			socket = new Socket("localhost", 5555);
			// Output is buffered so each frame's length and body leave together on flush, while
			// input reads straight from the socket.
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			in = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * False before connect and after disconnect; Socket.isClosed reflects only a local close, so a
	 * peer that hung up still reports true here.
	 */
	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	/**
	 * Throws NullPointerException if called before connect, because out is still null.
	 */
	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Does nothing when connect never ran; after a close, isConnected turns false through
	 * isClosed.
	 */
	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	/**
	 * Synchronized so frames from two threads cannot interleave and each thread reads the reply to
	 * its own request. For a 12-byte Msg it writes 00 00 00 0C and then the 12 bytes. The flush is
	 * required because the stream is buffered, and without it readInt would wait on a request that
	 * never left. readFully blocks for the whole reply or throws EOFException, which is rethrown
	 * unchecked.
	 */
	public synchronized Proto.Msg sendRecvMessage(Proto.Msg msg) {
		try {
			byte[] bytes = msg.toByteArray();
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
			byte[] reply = new byte[in.readInt()];
			in.readFully(reply);
			return Proto.Msg.parseFrom(reply);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Over TCP the server always replies. */
	public Proto.Msg sendMaybeRecvMessage(Proto.Msg msg) {
		return sendRecvMessage(msg);
	}

	/**
	 * supplyAsync starts the work right away on the common pool, and the promise is join, so deref
	 * blocks and rethrows any failure wrapped in CompletionException.
	 */
	private static <T> IPromise<T> async(Supplier<T> supplier) {
		return CompletableFuture.supplyAsync(supplier)::join;
	}

	public IPromise<Proto.Msg> aSendRecvMessage(Proto.Msg msg) {
		return async(() -> sendRecvMessage(msg));
	}

	public IPromise<Proto.Msg> aSendMaybeRecvMessage(Proto.Msg msg) {
		return async(() -> sendMaybeRecvMessage(msg));
	}

	public void sendEvents(Proto.Event... events) {
		sendEvents(Arrays.asList(events));
	}

	/**
	 * The reply is dropped, but the call still blocks until it arrives, because
	 * sendMaybeRecvMessage goes through sendRecvMessage.
	 */
	public void sendEvents(List<Proto.Event> events) {
		sendMaybeRecvMessage(Proto.Msg.newBuilder().addAllEvents(events).build());
	}

	public Boolean sendEventsWithAck(Proto.Event... events) {
		return sendEventsWithAck(Arrays.asList(events));
	}

	/**
	 * The result is the reply's ok flag.
	 */
	public Boolean sendEventsWithAck(List<Proto.Event> events) {
		return sendRecvMessage(Proto.Msg.newBuilder().addAllEvents(events).build()).getOk();
	}

	public IPromise<Boolean> aSendEventsWithAck(Proto.Event... events) {
		return aSendEventsWithAck(Arrays.asList(events));
	}

	public IPromise<Boolean> aSendEventsWithAck(List<Proto.Event> events) {
		return async(() -> sendEventsWithAck(events));
	}

	/** Returns the stored events that match; a query the server refuses throws its error. */
	public List<Proto.Event> query(String queryString) {
		// The Msg carries only the query string; when ok is false the server's error text becomes
		// the IllegalArgumentException message.
		Proto.Msg reply = sendRecvMessage(Proto.Msg.newBuilder().setQuery(queryString).build());
		if (!reply.getOk()) {
			throw new IllegalArgumentException(reply.getError());
		}
		return reply.getEventsList();
	}

	public void sendException(String service, Throwable t) {
		// The description is the full printed stack trace, and host and time are left unset.
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		event().service(service).state("error").description(trace.toString()).send();
	}

	public EventDSL event() {
		return new EventDSL(this);
	}

	/**
	 * Synchronized so that concurrent first calls share one scheduler instead of creating two.
	 */
	public synchronized RiemannScheduler scheduler() {
		if (scheduler == null) {
			scheduler = new RiemannScheduler();
		}
		return scheduler;
	}

	// every: interval, optional delay (0) and optional unit (seconds), then a Runnable or a Task.
	public ScheduledFuture<?> every(long interval, Runnable runnable) {
		return every(interval, 0, runnable);
	}

	public ScheduledFuture<?> every(long interval, RiemannScheduler.Task task) {
		return every(interval, 0, task);
	}

	public ScheduledFuture<?> every(long interval, long delay, Runnable runnable) {
		return every(interval, delay, TimeUnit.SECONDS, runnable);
	}

	public ScheduledFuture<?> every(long interval, long delay, RiemannScheduler.Task task) {
		return every(interval, delay, TimeUnit.SECONDS, task);
	}

	public ScheduledFuture<?> every(long interval, TimeUnit unit, Runnable runnable) {
		return every(interval, 0, unit, runnable);
	}

	public ScheduledFuture<?> every(long interval, TimeUnit unit, RiemannScheduler.Task task) {
		return every(interval, 0, unit, task);
	}

	/**
	 * Every overload lands here, with delay 0 and TimeUnit.SECONDS as the defaults.
	 */
	public ScheduledFuture<?> every(long interval, long delay, TimeUnit unit, Runnable runnable) {
		return scheduler().every(interval, delay, unit, runnable);
	}

	public ScheduledFuture<?> every(long interval, long delay, TimeUnit unit,
			RiemannScheduler.Task task) {
		// The Task is wrapped in a Runnable that passes this client on each run.
		return every(interval, delay, unit, () -> task.run(this));
	}
}
