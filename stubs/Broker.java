// Stub: stands in for the message broker that the client logs in to. It is a real ActiveMQ Artemis broker,
// embedded: it listens on server:port of core.properties, keeps nothing on disk, and lets in only the user
// and pass of core.properties, who may send, consume and create queues. It runs until stopped.

import java.util.Set;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.security.CheckType;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager;

import com.pelvetia.imb.client.CoreProperties;

public class Broker {

	public static void main(String args[]) throws Exception {

		CoreProperties coreProperties = new CoreProperties();

		ActiveMQSecurityManager securityManager = new ActiveMQSecurityManager() {

			@Override
			public boolean validateUser(String user, String pass) {
				return coreProperties.user.equals(user) && coreProperties.pass.equals(pass);
			}

			@Override
			public boolean validateUserAndRole(String user, String pass, Set<Role> roles, CheckType checkType) {
				return validateUser(user, pass);
			}

		};

		new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(true).addAcceptorConfiguration("tcp", "tcp://" + coreProperties.server + ":" + coreProperties.port)).setSecurityManager(securityManager).start();

		System.out.println("Broker listening on " + coreProperties.server + ":" + coreProperties.port);

		Thread.currentThread().join();

	}

}
