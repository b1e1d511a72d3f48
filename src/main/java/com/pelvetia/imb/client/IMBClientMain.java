/*
 * Bridges a JMS request queue to an HTTP backend. start() connects through an ActiveMQ Artemis
 * JNDI context and receives map messages from the configured request queue. Each message goes to
 * its own BackendRequestResponseHandler thread, which deserializes the request, replays it as GET
 * or POST against the configured main server, and sends the response bytes to the message's
 * reply-to destination. The connection field is shared: the receive loop, handler threads and
 * exception listener all read it, and the loop and listener may both replace it after a failure.
 * The AES helpers at the end stand apart from this flow.
 */
package com.pelvetia.imb.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.commons.codec.binary.Base64;

public class IMBClientMain {

	/**
	 * Deserialization filter that admits classes in java.util and java.lang and rejects every
	 * other class, so request maps may only contain JDK collections, strings and boxed values.
	 */
	private static final ObjectInputFilter MESSAGE_OBJECT_FILTER = ObjectInputFilter.Config.createFilter("java.util.*;java.lang.*;!*");

	/**
	 * Source of server, port, credentials, queue name, main server URL and cipher settings used
	 * throughout.
	 */
	CoreProperties coreProperties = new CoreProperties();
	/**
	 * Shared by the receive loop, the exception listener and newly created handlers; any of the
	 * first two may reassign it after a failure.
	 */
	Connection connection = null;

	InitialContext initialContext = null;
	ConnectionFactory cf = null;

	/**
	 * Used by the receive loop's recovery path, so a failed receive waits 5 seconds there plus
	 * these 10 seconds before a new session exists.
	 */
	public Session resetSession(Session oldSession) {
		// wait for a predetermined time
		try {
			Thread.sleep(10000);
		} catch (Exception e) {
		}

		try {
			if (oldSession != null)
				oldSession.close();
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		// Builds on whatever connection the field holds now, which the exception listener may have
		// swapped in.
		return createAndStartSession(connection);
	}

	/**
	 * Returns null when session creation fails, so callers hit a NullPointerException on the next
	 * call and fall into their own recovery path.
	 */
	public Session createAndStartSession(Connection inputConnection) {

		Session newSession = null;

		try {
			newSession = inputConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		return newSession;
	}

	public Connection createAndStartConnection() {

		Connection newConnection = null;

		try {

			Properties p = new Properties();
			p.put("java.naming.factory.initial", "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory");
			p.put("connectionFactory.ConnectionFactory", "tcp://" + coreProperties.server + ":" + coreProperties.port + "?minLargeMessageSize=5709120");

			initialContext = new InitialContext(p);

			// The name looked up must match the connectionFactory.ConnectionFactory key set above,
			// which is how the Artemis JNDI factory registers it.
			cf = (ConnectionFactory) initialContext.lookup("ConnectionFactory");

			try {

				newConnection = cf.createConnection(coreProperties.user, coreProperties.pass);

				// The listener may replace the shared connection when the broker reports an error.
				newConnection.setExceptionListener(new IMBClientConnectionExceptionListener());

				newConnection.start();

			} catch (JMSSecurityException securityExp) {
				securityExp.printStackTrace();
				// Bad credentials end the process with status -1, since retrying would fail the
				// same way; every other failure returns null instead.
				System.exit(-1);
			}

		} catch (Exception exp) {
			exp.printStackTrace();
		}

		return newConnection;
	}

	public void start() {

		String requestqueuname = coreProperties.requestqueue;

		// Failures before the loop, such as a null connection or session, land in the outer catch
		// and make start() return without retrying.
		try {

			// create connection
			connection = createAndStartConnection();

			// create session
			Session session = createAndStartSession(connection);

			// create queue read consumer
			MessageConsumer consumer = session.createConsumer(session.createQueue(requestqueuname));

			while (true) {

				try {

					// Receive the message with a 5 seconds time out.
					MapMessage messageReceived = (MapMessage) consumer.receive(5000);

					// A null result means the 5-second receive timed out; a message that is not a
					// MapMessage makes the cast throw and takes the recovery path below.
					if (messageReceived != null) {

						Logger.log("New message received: " + messageReceived.getJMSMessageID());

						// Each request runs on its own thread, so slow backend calls never block
						// the receive loop; replies may therefore go out in a different order than
						// requests arrived.
						BackendRequestResponseHandler backendhandler = new BackendRequestResponseHandler(connection, messageReceived, messageReceived.getJMSReplyTo());
						backendhandler.start();

					} else {

						// After each idle timeout the consumer and session are closed and
						// recreated, so an idle client rebuilds them about every 5 seconds.
						if (consumer != null) {

							try {
								consumer.close();
							} catch (Exception exp) {
								exp.printStackTrace();
							}

						}

						if (session != null) {

							try {
								session.close();
							} catch (Exception exp) {
								exp.printStackTrace();
							}

						}

						// create session
						session = createAndStartSession(connection);

						consumer = session.createConsumer(session.createQueue(requestqueuname));

					}

				} catch (Exception e) {

					// Recovery escalates: first the session is reset, and only if that fails is
					// the whole connection rebuilt.
					e.printStackTrace();

					try {
						Thread.sleep(5000);
					} catch (Exception exp) {
					}

					try {

						if (consumer != null) {
							try {
								consumer.close();
							} catch (Exception consumercloseexp) {
								consumercloseexp.printStackTrace();
							}
						}

						// Total pause before the new session is about 15 seconds: 5 here plus 10
						// inside resetSession.
						session = resetSession(session);

						consumer = session.createConsumer(session.createQueue(requestqueuname));

					} catch (Exception sesexp) {

						sesexp.printStackTrace();

						try {
							Thread.sleep(5000);
						} catch (Exception exp) {
						}

						// Reached when even the new session or consumer cannot be created, so the
						// connection is closed and rebuilt together with session and consumer.
						if (connection != null) {
							try {
								connection.close();
							} catch (Exception connectioncloseexp) {
								connectioncloseexp.printStackTrace();
							}
						}

						try {

							connection = createAndStartConnection();

							session = createAndStartSession(connection);

							consumer = session.createConsumer(session.createQueue(requestqueuname));

						} catch (Exception connexp) {
							connexp.printStackTrace();
						}

					}

				}

			}

		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	public static void main(String args[]) {
		try {
			IMBClientMain imbclient = new IMBClientMain();
			imbclient.start();
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * One thread per received request; it keeps the connection that was current when the message
	 * arrived, not later replacements.
	 */
	class BackendRequestResponseHandler extends Thread {

		MapMessage messageReceived = null;
		Destination respondestination = null;
		Connection connection = null;

		public BackendRequestResponseHandler(Connection connection, MapMessage messageReceived, Destination respondestination) {

			this.messageReceived = messageReceived;
			this.respondestination = respondestination;
			this.connection = connection;

		}

		/**
		 * Opens its own session per request, because the receiving session belongs to the loop
		 * thread; the finally block closes the producer and session even when handling fails.
		 */
		public void sendresponse(MapMessage messageReceived, Destination respondestination) throws Exception {

			MessageProducer producer = null;
			Session session = createAndStartSession(connection);

			try {

				// RequestHeaders must hold a serialized Hashtable of header name to list of
				// values, and RequestBody a serialized Hashtable of strings.
				if (messageReceived != null) {

					BytesMessage bytesMessage = session.createBytesMessage();

					// Creating ByteArrayInputStream object using byte array
					ByteArrayInputStream bis = new ByteArrayInputStream(messageReceived.getBytes("RequestHeaders"));

					// Creating ObjectInputStream object using ByteArrayInputStream
					ObjectInputStream in = new ObjectInputStream(bis);
					in.setObjectInputFilter(MESSAGE_OBJECT_FILTER);

					// unmarshal the object i.e. read the bytes from the stream
					@SuppressWarnings("unchecked")
					Hashtable<String, List> requestHeaderHashtable = (Hashtable<String, List>) in.readObject();

					// Creating ByteArrayInputStream object using byte
					// array
					bis = new ByteArrayInputStream(messageReceived.getBytes("RequestBody"));

					// Creating ObjectInputStream object using
					// ByteArrayInputStream
					in = new ObjectInputStream(bis);
					in.setObjectInputFilter(MESSAGE_OBJECT_FILTER);

					// unmarshal the object i.e. read the bytes from the
					// stream
					Hashtable requestbodyHashtable = (Hashtable) in.readObject();

					URI requesturi = new URI((String) messageReceived.getObject("RequestURI"));
					String requestmethod = (String) messageReceived.getObject("RequestMethod");
					String contentType = "";

					// The lookup is case-sensitive on "Content-type" and only the first value is
					// used; otherwise the content type stays empty.
					if ((requestHeaderHashtable.get("Content-type") != null) && (requestHeaderHashtable.get("Content-type").size() > 0)) {
						contentType = (String) requestHeaderHashtable.get("Content-type").get(0);
					} else {
						Logger.log("requestHeaderHashtable is eithe null or empty " + requestHeaderHashtable);
					}

					// A method other than GET or POST leaves the BytesMessage empty, and it is
					// still sent, so the requester always gets a reply.
					if (requestmethod.equalsIgnoreCase("get")) {

						String urlquery = requesturi.toString();

						if (urlquery.contains("reqresp.php")) {

							urlquery = ((urlquery.split("reqresp.php")).length > 1 ? urlquery.split("reqresp.php")[1] : "");

						}

						getWebResponseGet(bytesMessage, coreProperties.mainserver + "/" + urlquery, contentType);

					} else if (requestmethod.equalsIgnoreCase("post")) {

						String urlquery = requesturi.toString();

						if (urlquery.contains("reqresp.php")) {

							urlquery = ((urlquery.split("reqresp.php")).length > 1 ? urlquery.split("reqresp.php")[1] : "");

						}

						getWebResponsePost(bytesMessage, coreProperties.mainserver + "/" + urlquery, requestbodyHashtable, contentType);

					}

					producer = session.createProducer(respondestination);
					// Replies are sent non-persistent, so the broker does not keep them across a
					// restart.
					producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
					producer.send(bytesMessage);

				}

			} catch (Exception exp) {

				exp.printStackTrace();

			} finally {

				if (producer != null) {
					producer.close();
				}

				if (session != null) {
					session.close();
				}

			}

		}

		/**
		 * On any HTTP failure the message body and mimetype property stay unset and the empty
		 * message is still sent by the caller.
		 */
		public void getWebResponseGet(BytesMessage bytesMessage, String mainurl, String contentType) {

			byte[] bytes = null;

			try {

				mainurl = mainurl.replaceAll("/{2,}$", "/");

				URL url = new URL(mainurl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				Logger.log("url: " + url);

				con.setRequestMethod("GET");

				// read the connection input stream

				if (contentType.toLowerCase().contains("text")) {

					try (InputStream is = con.getInputStream()) {
						bytes = is.readAllBytes();
					}

				} else {

					try (InputStream is = con.getInputStream()) {
						bytes = is.readAllBytes();
					}

				}

			} catch (Exception exp) {

				// Failures for favicon requests are common browser noise and are not printed.
				if (!mainurl.contains("favicon")) {
					exp.printStackTrace();
				}

			}

			if (bytes != null) {

				try {

					// The requester learns the response type from this property, which echoes the
					// request's content type, not the backend's reply header.
					bytesMessage.setStringProperty("mimetype", contentType);

					bytesMessage.writeBytes(bytes);

				} catch (Exception exp) {

					exp.printStackTrace();

				}

			}

		}

		/**
		 * Sends XML headers by default, then copies every body-map entry except "requestbody" as
		 * an HTTP header, replacing any default with the same name.
		 */
		public void getWebResponsePost(BytesMessage bytesMessage, String mainurl, Hashtable<String, String> requestbodyHashtable, String contentType) {

			byte[] bytesoutput = null;

			try {

				mainurl = mainurl.replaceAll("/{2,}$", "/");

				URL url = new URL(mainurl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				con.setRequestMethod("POST");
				con.setRequestProperty("Accept", "application/xml");
				con.setRequestProperty("Content-Type", "application/xml");

				// add request headers to the connection
				Enumeration<String> e = requestbodyHashtable.keys();

				while (e.hasMoreElements()) {

					String key = e.nextElement();

					if (key.equalsIgnoreCase("requestbody") == false) {

						con.setRequestProperty(key, requestbodyHashtable.get(key));

					}

				}

				// The POST payload comes from the "requestbody" entry and is written as UTF-8.
				String requestbody = requestbodyHashtable.get("requestbody");

				// Send post request
				con.setDoOutput(true);

				OutputStream outStream = con.getOutputStream();

				// The writer must be flushed and closed before getInputStream, which is what sends
				// the request and reads the reply.
				OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream, "UTF-8");
				outStreamWriter.write(requestbody);
				outStreamWriter.flush();
				outStreamWriter.close();

				outStream.close();

				if (contentType.toLowerCase().contains("text")) {

					try (InputStream is = con.getInputStream()) {
						bytesoutput = is.readAllBytes();
					}

				} else {

					try (InputStream is = con.getInputStream()) {
						bytesoutput = is.readAllBytes();
					}

				}

			} catch (Exception exp) {

				exp.printStackTrace();

			}

			if (bytesoutput != null) {

				try {

					bytesMessage.setStringProperty("mimetype", contentType);

					bytesMessage.writeBytes(bytesoutput);

				} catch (Exception exp) {

					exp.printStackTrace();

				}

			}

		}

		@Override
		public void run() {
			try {
				sendresponse(messageReceived, respondestination);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Runs on a broker-reported error and tests the shared connection by opening a session after a
	 * 10-second pause.
	 */
	public class IMBClientConnectionExceptionListener implements ExceptionListener {

		@Override
		public void onException(JMSException e) {

			try {
				Thread.sleep(10000);
			} catch (InterruptedException e1) {
			}

			Session testSession = null;

			try {

				testSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			} catch (Exception exp) {
				exp.printStackTrace();

				if (connection != null) {
					try {
						connection.close();
					} catch (Exception connectioncloseexp) {
						connectioncloseexp.printStackTrace();
					}
				}

				// Replaces the shared field; handler threads already running keep their old
				// reference.
				connection = createAndStartConnection();
			}

			try {

				testSession.close();

			} catch (Exception exp) {
				exp.printStackTrace();
			}

		}

	}

	/**
	 * Hex-encodes the MD5 digest, padded to 32 digits so leading zero bytes survive; input bytes
	 * use the platform default charset.
	 */
	public static String md5(final String input) throws NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("MD5");
		final byte[] messageDigest = md.digest(input.getBytes());
		final BigInteger number = new BigInteger(1, messageDigest);
		return String.format("%032x", number);
	}

	public String decrypt(String encryptedData) {

		String decryptedData = encryptedData;

		try {

			if (coreProperties.secretKey != null && coreProperties.secretKey.length() != 0) {

				// The 32 hex characters become a 32-byte key, so this is AES-256;
				// initialVectorString must yield exactly 16 bytes or init throws.
				SecretKeySpec skeySpec = new SecretKeySpec(md5(coreProperties.secretKey).getBytes(), "AES");
				IvParameterSpec initialVector = new IvParameterSpec(coreProperties.initialVectorString.getBytes());

				Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");

				cipher.init(Cipher.DECRYPT_MODE, skeySpec, initialVector);

				// Input is Base64 ciphertext; any failure is logged and the original encrypted
				// string is returned unchanged.
				byte[] encryptedByteArray = (new Base64()).decode(encryptedData.getBytes());

				byte[] decryptedByteArray = cipher.doFinal(encryptedByteArray);

				decryptedData = new String(decryptedByteArray, "UTF8");

			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("Problem decrypting the data");
		}

		// With no secret key configured the input passes through untouched.
		return decryptedData;

	}

	/**
	 * Returns null when no secret key is set, letting encrypt() pass its input through.
	 */
	private Cipher initCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {

		if (coreProperties.secretKey == null || coreProperties.secretKey.length() == 0)
			return null;

		SecretKeySpec skeySpec = new SecretKeySpec(md5(coreProperties.secretKey).getBytes(), "AES");
		IvParameterSpec initialVector = new IvParameterSpec(coreProperties.initialVectorString.getBytes());

		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");

		cipher.init(mode, skeySpec, initialVector);

		return cipher;

	}

	public String encrypt(String dataToEncrypt) {

		String encryptedData = dataToEncrypt;

		try {

			Cipher cipher = initCipher(Cipher.ENCRYPT_MODE);

			if (cipher != null) {

				// CFB8 needs no padding, so ciphertext length equals plaintext length: 5 bytes in
				// gives 5 bytes out, which Base64 makes 8 characters.
				byte[] encryptedByteArray = cipher.doFinal(dataToEncrypt.getBytes());

				encryptedData = java.util.Base64.getEncoder().encodeToString(encryptedByteArray);

			}

		} catch (Exception e) {
			System.err.println("Problem encrypting the data");
			e.printStackTrace();
		}

		// Returns the plaintext itself when there is no key or encryption fails.
		return encryptedData;
	}

}
