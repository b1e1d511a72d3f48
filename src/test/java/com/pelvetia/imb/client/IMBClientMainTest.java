/*
 * Runs the client in-process against an embedded Artemis broker and a JDK HttpServer back-end on
 * free local ports, sending MapMessages shaped like the front page's and checking the BytesMessage
 * replies. startClient runs once, in order: pick a port, start the broker, start the back-end,
 * start the client, then poll for up to 30 seconds until the client consumes imb.test. The tests
 * share the static broker and brokerPort, and JUnit sets no order among them.
 */
package com.pelvetia.imb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class IMBClientMainTest {

	/**
	 * Kept for the whole run so that a restarted broker binds the same address the client was
	 * given.
	 */
	static int brokerPort;
	static EmbeddedActiveMQ broker;

	@BeforeClass
	public static void startClient() throws Exception {

		// Port 0 lets the system pick a free port, and closing the socket at once frees it for the
		// broker.
		try (ServerSocket socket = new ServerSocket(0)) {
			brokerPort = socket.getLocalPort();
		}
		startBroker();

		// the back-end: GET answers with the URI it was asked, 404 under /missing; POST with its X-Test header and body
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/", exchange -> {
			byte[] answer = exchange.getRequestMethod().equals("POST") ? (exchange.getRequestHeaders().getFirst("X-Test") + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes() : exchange.getRequestURI().toString().getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		web.start();

		// the client as main starts it, pointed at the test's broker and back-end
		IMBClientMain imbclient = new IMBClientMain();
		// The broker runs with security off, so the user and pass from core.properties go
		// unchecked here.
		imbclient.coreProperties.port = "" + brokerPort;
		imbclient.coreProperties.requestqueue = "imb.test";
		imbclient.coreProperties.mainserver = "http://localhost:" + web.getAddress().getPort();
		Thread thread = new Thread(imbclient::start);
		thread.setDaemon(true);
		thread.start();

		// wait until the client consumes the request queue
		for (int i = 0; i < 300 && (broker.getActiveMQServer().locateQueue("imb.test") == null || broker.getActiveMQServer().locateQueue("imb.test").getConsumerCount() == 0); i++)
			Thread.sleep(100);

	}

	static void startBroker() throws Exception {
		// No persistence, so a restart begins with no queues or messages, and no security, so any
		// login is let in; start returns the started instance.
		broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false).addAcceptorConfiguration("tcp", "tcp://localhost:" + brokerPort)).start();
	}

	static byte[] serialize(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	// sends a request as the front page does; returns the reply's "mimetype: body", or null when none comes within wait milliseconds
	static String request(long wait, String method, String uri, String contentType, String... bodyEntries) throws Exception {

		// bodyEntries come in name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		Hashtable<String, List<String>> requestHeaders = new Hashtable<>();
		requestHeaders.put("Content-type", List.of(contentType));
		Hashtable<String, String> requestBody = new Hashtable<>();
		for (int i = 0; i < bodyEntries.length; i += 2)
			requestBody.put(bodyEntries[i], bodyEntries[i + 1]);

		// There is one connection per request, and closing it ends its temporary reply queue, so a
		// late reply cannot reach a later request.
		try (Connection connection = new ActiveMQConnectionFactory("tcp://localhost:" + brokerPort).createConnection()) {

			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage message = session.createMapMessage();
			message.setBytes("RequestHeaders", serialize(requestHeaders));
			message.setBytes("RequestBody", serialize(requestBody));
			message.setString("RequestURI", uri);
			message.setString("RequestMethod", method);
			Queue replies = session.createTemporaryQueue();
			message.setJMSReplyTo(replies);
			session.createProducer(session.createQueue("imb.test")).send(message);

			BytesMessage reply = (BytesMessage) session.createConsumer(replies).receive(wait);
			if (reply == null)
				return null;
			byte[] body = new byte[(int) reply.getBodyLength()];
			reply.readBytes(body);
			// A reply without a mimetype property reads as null and prints as "null", which the
			// 404 check relies on.
			return reply.getStringProperty("mimetype") + ": " + new String(body);

		}

	}

	@Test
	public void relaysGet() throws Exception {
		// The client is expected to drop the /imb/reqresp.php prefix and to send the request's
		// Content-type back as the mimetype.
		assertEquals("text/html: /?page=2", request(60000, "GET", "/imb/reqresp.php?page=2", "text/html"));
		// a 404 relays no content: no mimetype is set
		assertTrue(request(60000, "GET", "/imb/reqresp.php/missing", "text/html").startsWith("null: "));
		// Lower-case "get" is expected to be relayed as a GET.
		assertEquals("image/png: /?page=3", request(60000, "get", "/imb/reqresp.php?page=3", "image/png"));
		// a query that java.net.URI refuses fails before the answer; its session is closed all the same
		Thread.sleep(500);
		// The sleep lets the sessions of earlier requests close before the count is taken; the bad
		// requests wait only 100 ms because no reply is expected.
		int sessions = broker.getActiveMQServer().getSessions().size();
		for (int i = 0; i < 3; i++)
			request(100, "GET", "/imb/reqresp.php?q=a|b", "text/html");
		assertEquals("text/html: /?page=5", request(60000, "GET", "/imb/reqresp.php?page=5", "text/html"));
		Thread.sleep(500);
		assertEquals(sessions, broker.getActiveMQServer().getSessions().size());
	}

	@Test
	public void relaysPost() throws Exception {
		// The requestbody entry is expected to become the POST body and the X-Test entry a header,
		// which the back-end echoes back.
		assertEquals("application/xml: yes <a>1</a>", request(60000, "POST", "/imb/reqresp.php?save", "application/xml", "requestbody", "<a>1</a>", "X-Test", "yes"));
	}

	@Test
	public void keepsServingAfterBrokerRestart() throws Exception {
		// With no persistence, the restart drops imb.test and the client's consumer; the 60-second
		// wait leaves the client time to reconnect.
		broker.stop();
		startBroker();
		assertEquals("text/html: /?page=4", request(60000, "GET", "/imb/reqresp.php?page=4", "text/html"));
	}

	@Test
	public void encryptsAndDecryptsWithSharedSecret() {
		IMBClientMain imbclient = new IMBClientMain();
		// An empty secretKey is expected to leave text unchanged both ways; initialVectorString
		// stays as core.properties set it.
		imbclient.coreProperties.secretKey = "";
		assertEquals("hello", imbclient.encrypt("hello"));
		assertEquals("hello", imbclient.decrypt("hello"));
		imbclient.coreProperties.secretKey = "shared secret";
		String encrypted = imbclient.encrypt("hello");
		assertNotEquals("hello", encrypted);
		assertEquals("hello", imbclient.decrypt(encrypted));
	}

}
