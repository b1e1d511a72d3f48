// Stub: stands in for the front web page reqresp.php. It sends one request to requestqueue of core.properties
// the way the page does, waits up to 30 seconds for the answer, and prints its mimetype and body.
// Arguments: method URI [body [content type [Name=value ...]]]

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

import com.pelvetia.imb.client.CoreProperties;

public class SendRequest {

	static byte[] serialize(Serializable object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	public static void main(String args[]) throws Exception {

		CoreProperties coreProperties = new CoreProperties();

		Hashtable<String, List<String>> requestHeaders = new Hashtable<>();
		requestHeaders.put("Content-type", List.of(args.length > 3 ? args[3] : "text/html"));

		Hashtable<String, String> requestBody = new Hashtable<>();
		requestBody.put("requestbody", args.length > 2 ? args[2] : "");
		for (int i = 4; i < args.length; i++)
			requestBody.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));

		try (Connection connection = new ActiveMQConnectionFactory("tcp://" + coreProperties.server + ":" + coreProperties.port).createConnection(coreProperties.user, coreProperties.pass)) {

			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue replyQueue = session.createTemporaryQueue();

			MapMessage request = session.createMapMessage();
			request.setBytes("RequestHeaders", serialize(requestHeaders));
			request.setBytes("RequestBody", serialize(requestBody));
			request.setObject("RequestURI", args[1]);
			request.setObject("RequestMethod", args[0]);
			request.setJMSReplyTo(replyQueue);
			session.createProducer(session.createQueue(coreProperties.requestqueue)).send(request);

			BytesMessage answer = (BytesMessage) session.createConsumer(replyQueue).receive(30000);

			if (answer == null) {
				System.out.println("No answer within 30 seconds");
				return;
			}

			byte[] body = new byte[(int) answer.getBodyLength()];
			answer.readBytes(body);
			System.out.println("mimetype: " + answer.getStringProperty("mimetype"));
			System.out.println(new String(body));

		}

	}

}
