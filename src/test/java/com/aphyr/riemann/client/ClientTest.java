/*
 * Tests the client through Clojure proxy subclasses. proxyMapsFunctions and mappedFunctionsAnswer
 * only check proxy method mapping, while the remaining tests use real connections to a server
 * loaded once before all tests. That server is shared, so events stored by one test stay visible
 * to later queries.
 */
package com.aphyr.riemann.client;

import static org.junit.Assert.*;

import clojure.lang.Keyword;
import clojure.lang.RT;
import com.aphyr.riemann.Proto;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import riemann.client.proxy$com.aphyr.riemann.client.AbstractRiemannClient$ff19274a;

/** Runs each job through the proxy class, against the event server's stand-in. */
public class ClientTest {
	/**
	 * Prepends an ns form that imports AbstractRiemannClient, so each snippet can name the class
	 * unqualified.
	 */
	static Object clj(String code) {
		return RT.var("clojure.core", "load-string").invoke(
				"(ns riemann.client (:import (com.aphyr.riemann.client AbstractRiemannClient)))" + code);
	}

	static AbstractRiemannClient client() {
		// A proxy with no mappings runs the class's own methods, so the connection and send
		// behaviour under test is the real one.
		AbstractRiemannClient c = (AbstractRiemannClient) clj("(proxy [AbstractRiemannClient] [])");
		c.connect();
		return c;
	}

	static Proto.Event event(String service) {
		return Proto.Event.newBuilder().setService(service).setHost("h").build();
	}

	@BeforeClass
	public static void startServer() {
		// Runs once for the whole class; later tests assume the server is already listening.
		clj("(load-file \"stubs/server.clj\")");
	}

	@Test
	public void proxyMapsFunctions() {
		Object p = clj("(def p (proxy [AbstractRiemannClient] [] (toString [] \"a\"))) p");
		// Proxies of the same class with the same interfaces reuse one generated class, which is
		// why the test can name it.
		assertSame(AbstractRiemannClient$ff19274a.class, p.getClass());
		assertEquals("a", p.toString());
		clj("(update-proxy p {\"hashCode\" (fn [_] 7)})");
		assertEquals(7, p.hashCode());
		assertEquals("a", p.toString());
		// Mapping a name to nil removes that override, so toString falls back to Object's
		// class@hash form.
		clj("(update-proxy p {\"toString\" nil})");
		assertTrue(p.toString().startsWith(p.getClass().getName() + "@"));
		// init-proxy replaces the whole mapping table, so only equals stays mapped and hashCode
		// returns to the identity hash.
		clj("(init-proxy p {\"equals\" (fn [_ o] nil)})");
		assertEquals(1, ((Map) clj("(proxy-mappings p)")).size());
		assertEquals(System.identityHashCode(p), p.hashCode());
		// The mapped fn returns nil for a boolean method, and unboxing that nil throws.
		assertThrows(NullPointerException.class, () -> p.equals(p));
	}

	@Test
	public void mappedFunctionsAnswer() throws Exception {
		// One fn mapped to every serves all its overloads; here the 4-argument Runnable form
		// records its arguments.
		AbstractRiemannClient$ff19274a p = (AbstractRiemannClient$ff19274a) clj("(def args (atom nil))"
				+ "(proxy [AbstractRiemannClient] [] (every [& a] (reset! args a) nil)"
				+ " (sendEventsWithAck [_] nil) (isConnected [] true) (clone [] :c)"
				+ " (hashCode [] 4294967297))");
		assertNull(p.every(10, 2, TimeUnit.SECONDS, (Runnable) null));
		assertEquals(Arrays.asList(10L, 2L, TimeUnit.SECONDS, null), clj("@args"));
		assertNull(p.sendEventsWithAck(List.of()));
		assertTrue(p.isConnected());
		assertEquals(Keyword.intern("c"), p.clone());
		// 4294967297 is 2^32 + 1, and the int result keeps its low 32 bits, which give 1.
		assertEquals(1, p.hashCode());
		AbstractRiemannClient$ff19274a q = (AbstractRiemannClient$ff19274a) clj("(proxy [AbstractRiemannClient] [])");
		assertFalse(q.equals(p));
		// Unmapped clone reaches Object.clone, which throws because the class is not Cloneable.
		assertThrows(CloneNotSupportedException.class, q::clone);
	}

	@Test
	public void connection() {
		AbstractRiemannClient c = client();
		assertTrue(c.isConnected());
		c.flush();
		c.reconnect();
		// The send succeeds only if reconnect opened a fresh socket after closing the old one.
		assertTrue(c.sendEventsWithAck(event("reconnected")));
		c.disconnect();
		assertFalse(c.isConnected());
	}

	@Test
	public void eventDslSendsOneEvent() {
		AbstractRiemannClient c = client();
		c.event().service("dsl").host("h").state("ok").description("d").tags("x", "y").time(3)
				.ttl(5).metric(2.5).send();
		Proto.Event e = c.query("service = \"dsl\"").get(0);
		assertEquals(Proto.Event.newBuilder().setService("dsl").setHost("h").setState("ok")
				.setDescription("d").addTags("x").addTags("y").setTime(3).setTtl(5).setMetric(2.5)
				.build(), e);
	}

	@Test
	public void sendEventsAndQuery() {
		AbstractRiemannClient c = client();
		c.sendEvents(event("array"), event("array"));
		c.sendEvents(List.of(event("list")));
		assertEquals(2, c.query("service = \"array\" and host = \"h\"").size());
		assertEquals(1, c.query("service = \"list\"").size());
		assertEquals(0, c.query("service = \"list\" and host = \"other\"").size());
		// At least the three events just sent; events from other tests may raise the count.
		assertTrue(c.query("true").size() >= 3);
		// The server refuses the malformed query, and query rethrows its error text.
		Exception e = assertThrows(RuntimeException.class, () -> c.query("service ~= web"));
		assertTrue(e.getMessage().contains("can't parse"));
	}

	@Test
	public void sendEventsWithAck() {
		AbstractRiemannClient c = client();
		assertTrue(c.sendEventsWithAck(event("ack")));
		assertTrue(c.sendEventsWithAck(List.of(event("ack"))));
		assertTrue(c.aSendEventsWithAck(event("ack")).deref());
		assertTrue(c.aSendEventsWithAck(List.of(event("ack"))).deref());
		// Two sync and two async acks each store one event.
		assertEquals(4, c.query("service = \"ack\"").size());
	}

	@Test
	public void messageRoundTrip() {
		AbstractRiemannClient c = client();
		Proto.Msg msg = Proto.Msg.newBuilder().addEvents(event("msg")).build();
		Proto.Msg query = Proto.Msg.newBuilder().setQuery("service = \"msg\"").build();
		assertTrue(c.sendRecvMessage(msg).getOk());
		assertTrue(c.sendMaybeRecvMessage(msg).getOk());
		assertTrue(c.aSendRecvMessage(msg).deref().getOk());
		assertTrue(c.aSendMaybeRecvMessage(msg).deref().getOk());
		// The four sends above each stored one event, and the raw query Msg returns all four.
		assertEquals(4, c.sendRecvMessage(query).getEventsCount());
		assertEquals(4, c.aSendMaybeRecvMessage(query).deref().getEventsCount());
	}

	@Test
	public void sendExceptionReportsAnError() {
		AbstractRiemannClient c = client();
		c.sendException("exc", new IllegalStateException("boom"));
		List<Proto.Event> errors = c.query("service = \"exc\" and state = \"error\"");
		assertEquals(1, errors.size());
		// printStackTrace begins with the throwable's toString, which is the class name then the
		// message.
		assertTrue(errors.get(0).getDescription().startsWith("java.lang.IllegalStateException: boom"));
	}

	@Test
	public void everyRunsAtAFixedRate() throws Exception {
		AbstractRiemannClient c = client();
		// Lazy creation happens once, so both calls return the same scheduler.
		assertSame(c.scheduler(), c.scheduler());
		CountDownLatch runs = new CountDownLatch(3);
		CountDownLatch tasks = new CountDownLatch(1);
		// A 10 ms rate reaches three runs well within the 5-second wait.
		c.every(10, TimeUnit.MILLISECONDS, runs::countDown);
		// Delay defaults to 0, so the first run is immediate even with a 1-second interval, and
		// the Task receives c itself.
		c.every(1, client -> {
			assertSame(c, client);
			tasks.countDown();
		});
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		assertTrue(tasks.await(5, TimeUnit.SECONDS));
	}
}
