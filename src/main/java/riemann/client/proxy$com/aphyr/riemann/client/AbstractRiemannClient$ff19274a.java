/*
 * Routes each overridable client operation through a per-instance map from method-name strings to
 * functions. Each method looks up its own name, and if a function is present it invokes it with
 * this instance followed by the call's arguments; otherwise it delegates to AbstractRiemannClient.
 * The map is the only state: it is set by the init method, merged into by the update method, and
 * read afresh on every call, so a change takes effect on the next call from any thread. Overloads
 * share one key, so a single function must accept every arity under which that name is called.
 */
package riemann.client.proxy$com.aphyr.riemann.client;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import com.aphyr.riemann.Proto;
import com.aphyr.riemann.client.AbstractRiemannClient;
import com.aphyr.riemann.client.EventDSL;
import com.aphyr.riemann.client.IPromise;
import com.aphyr.riemann.client.RiemannScheduler;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Clojure proxy: each method calls the function mapped to its name, or the
 * superclass method when no function is mapped.
 */
public class AbstractRiemannClient$ff19274a extends AbstractRiemannClient implements IProxy {

	/**
	 * Null until initialised, and RT.get on null yields null, so before __initClojureFnMappings
	 * every method falls back to the superclass. Volatile so that a mapping stored by one thread
	 * is seen by the next lookup on another.
	 */
	private volatile IPersistentMap __clojureFnMap;

	public void __initClojureFnMappings(IPersistentMap m) {
		// Replaces all mappings at once, dropping any set earlier.
		__clojureFnMap = m;
	}

	public void __updateClojureFnMappings(IPersistentMap m) {
		// Conses the given map onto the current one, which merges its entries, with the new values
		// winning for shared names: after {"flush" f}, passing {"flush" g} leaves g. It needs a
		// prior init, because calling cons on a null field throws NullPointerException.
		__clojureFnMap = (IPersistentMap) __clojureFnMap.cons(m);
	}

	public IPersistentMap __getClojureFnMappings() {
		return __clojureFnMap;
	}

	public ScheduledFuture every(long interval, long delay, TimeUnit unit,
			Runnable runnable) {
		// All six every overloads look up this same key, so the mapped function is called with 3,
		// 4 or 5 arguments. Here every(10, 5, SECONDS, r) calls it as (this, 10, 5, SECONDS, r),
		// with the longs boxed by Numbers.num.
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			// The result is cast, so a function returning anything but a ScheduledFuture throws
			// ClassCastException here, while nil passes through as null.
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval),
					Numbers.num(delay), unit, runnable);
		} else {
			return super.every(interval, delay, unit, runnable);
		}
	}

	public ScheduledFuture every(long interval, long delay, TimeUnit unit, RiemannScheduler.Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval),
					Numbers.num(delay), unit, task);
		} else {
			return super.every(interval, delay, unit, task);
		}
	}

	public EventDSL event() {
		Object fn = RT.get(__clojureFnMap, "event");
		if (fn != null) {
			// The function gets only this instance and must return an EventDSL.
			return (EventDSL) ((IFn) fn).invoke(this);
		} else {
			return super.event();
		}
	}

	public void reconnect() {
		Object fn = RT.get(__clojureFnMap, "reconnect");
		// For void methods the function's return value is discarded, so only its side effects
		// matter.
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.reconnect();
		}
	}

	public void flush() {
		Object fn = RT.get(__clojureFnMap, "flush");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.flush();
		}
	}

	public IPromise aSendMaybeRecvMessage(Proto.Msg msg) {
		Object fn = RT.get(__clojureFnMap, "aSendMaybeRecvMessage");
		if (fn != null) {
			return (IPromise) ((IFn) fn).invoke(this, msg);
		} else {
			return super.aSendMaybeRecvMessage(msg);
		}
	}

	public void sendEvents(Proto.Event[] events) {
		// Shares the "sendEvents" key with the List overload, so the function itself must tell an
		// array from a List.
		Object fn = RT.get(__clojureFnMap, "sendEvents");
		if (fn != null) {
			((IFn) fn).invoke(this, events);
		} else {
			super.sendEvents(events);
		}
	}

	public ScheduledFuture every(long interval, RiemannScheduler.Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			// The two-argument form: every(30, task) invokes the function as (this, 30, task), so
			// the function sees no unit or delay here.
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), task);
		} else {
			return super.every(interval, task);
		}
	}

	public boolean equals(Object other) {
		Object fn = RT.get(__clojureFnMap, "equals");
		if (fn != null) {
			// A function returning nil fails here with a NullPointerException from booleanValue,
			// and any non-Boolean fails the cast.
			return ((Boolean) ((IFn) fn).invoke(this, other)).booleanValue();
		} else {
			return super.equals(other);
		}
	}

	public void connect() {
		Object fn = RT.get(__clojureFnMap, "connect");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.connect();
		}
	}

	public void sendException(String service, Throwable t) {
		Object fn = RT.get(__clojureFnMap, "sendException");
		if (fn != null) {
			((IFn) fn).invoke(this, service, t);
		} else {
			super.sendException(service, t);
		}
	}

	public ScheduledFuture every(long interval, TimeUnit unit, Runnable runnable) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), unit,
					runnable);
		} else {
			return super.every(interval, unit, runnable);
		}
	}

	public IPromise aSendRecvMessage(Proto.Msg msg) {
		Object fn = RT.get(__clojureFnMap, "aSendRecvMessage");
		if (fn != null) {
			// The function receives the message after this instance and must return an IPromise or
			// nil.
			return (IPromise) ((IFn) fn).invoke(this, msg);
		} else {
			return super.aSendRecvMessage(msg);
		}
	}

	public ScheduledFuture every(long interval, long delay, Runnable runnable) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval),
					Numbers.num(delay), runnable);
		} else {
			return super.every(interval, delay, runnable);
		}
	}

	public void disconnect() {
		Object fn = RT.get(__clojureFnMap, "disconnect");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.disconnect();
		}
	}

	public Proto.Msg sendRecvMessage(Proto.Msg msg) {
		Object fn = RT.get(__clojureFnMap, "sendRecvMessage");
		if (fn != null) {
			// The reply is cast to Proto.Msg, so the function must produce a protocol message and
			// not a Clojure map.
			return (Proto.Msg) ((IFn) fn).invoke(this, msg);
		} else {
			return super.sendRecvMessage(msg);
		}
	}

	public List query(String queryString) {
		Object fn = RT.get(__clojureFnMap, "query");
		if (fn != null) {
			return (List) ((IFn) fn).invoke(this, queryString);
		} else {
			return super.query(queryString);
		}
	}

	public int hashCode() {
		Object fn = RT.get(__clojureFnMap, "hashCode");
		if (fn != null) {
			// Any Number is accepted and narrowed by intValue, so a Long of 4294967297 yields 1.
			return ((Number) ((IFn) fn).invoke(this)).intValue();
		} else {
			return super.hashCode();
		}
	}

	public IPromise aSendEventsWithAck(Proto.Event[] events) {
		Object fn = RT.get(__clojureFnMap, "aSendEventsWithAck");
		if (fn != null) {
			return (IPromise) ((IFn) fn).invoke(this, events);
		} else {
			return super.aSendEventsWithAck(events);
		}
	}

	public ScheduledFuture every(long interval, Runnable runnable) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), runnable);
		} else {
			return super.every(interval, runnable);
		}
	}

	public Proto.Msg sendMaybeRecvMessage(Proto.Msg msg) {
		Object fn = RT.get(__clojureFnMap, "sendMaybeRecvMessage");
		if (fn != null) {
			return (Proto.Msg) ((IFn) fn).invoke(this, msg);
		} else {
			return super.sendMaybeRecvMessage(msg);
		}
	}

	public ScheduledFuture every(long interval, long delay, RiemannScheduler.Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval),
					Numbers.num(delay), task);
		} else {
			return super.every(interval, delay, task);
		}
	}

	public void sendEvents(List events) {
		Object fn = RT.get(__clojureFnMap, "sendEvents");
		if (fn != null) {
			((IFn) fn).invoke(this, events);
		} else {
			super.sendEvents(events);
		}
	}

	public boolean isConnected() {
		Object fn = RT.get(__clojureFnMap, "isConnected");
		if (fn != null) {
			return ((Boolean) ((IFn) fn).invoke(this)).booleanValue();
		} else {
			return super.isConnected();
		}
	}

	public Boolean sendEventsWithAck(List events) {
		Object fn = RT.get(__clojureFnMap, "sendEventsWithAck");
		if (fn != null) {
			// The boxed Boolean is returned as given, so nil from the function reaches the caller
			// as null rather than false.
			return (Boolean) ((IFn) fn).invoke(this, events);
		} else {
			return super.sendEventsWithAck(events);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		Object fn = RT.get(__clojureFnMap, "clone");
		if (fn != null) {
			// The function's result is returned without a type check, so clone may yield any
			// object, including nil.
			return ((IFn) fn).invoke(this);
		} else {
			return super.clone();
		}
	}

	public RiemannScheduler scheduler() {
		Object fn = RT.get(__clojureFnMap, "scheduler");
		if (fn != null) {
			return (RiemannScheduler) ((IFn) fn).invoke(this);
		} else {
			return super.scheduler();
		}
	}

	public Boolean sendEventsWithAck(Proto.Event[] events) {
		// Uses the same key as the List overload, so one function receives both arrays and Lists
		// of events.
		Object fn = RT.get(__clojureFnMap, "sendEventsWithAck");
		if (fn != null) {
			return (Boolean) ((IFn) fn).invoke(this, events);
		} else {
			return super.sendEventsWithAck(events);
		}
	}

	public ScheduledFuture every(long interval, TimeUnit unit, RiemannScheduler.Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), unit,
					task);
		} else {
			return super.every(interval, unit, task);
		}
	}

	public String toString() {
		Object fn = RT.get(__clojureFnMap, "toString");
		if (fn != null) {
			// Cast to String, so a nil result becomes a null string instead of the superclass
			// text.
			return (String) ((IFn) fn).invoke(this);
		} else {
			return super.toString();
		}
	}

	public IPromise aSendEventsWithAck(List events) {
		Object fn = RT.get(__clojureFnMap, "aSendEventsWithAck");
		if (fn != null) {
			// As with the array overload, the function receives the List exactly as passed and
			// must return an IPromise.
			return (IPromise) ((IFn) fn).invoke(this, events);
		} else {
			return super.aSendEventsWithAck(events);
		}
	}
}
