/*
 * Stand-in for the EMS message server, for running this project's driver programs and tests:
 * an embedded Apache ActiveMQ broker, not persistent and without JMX, listening on the URLs given
 * as arguments (by default tcp://localhost:7222) until it is stopped.
 */
package tibemsd;

import org.apache.activemq.broker.BrokerService;

public class Tibemsd {

	public static BrokerService start(String... urls) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		for (String url : urls) {
			broker.addConnector(url);
		}
		broker.start();
		return broker;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args : new String[] { "tcp://localhost:7222" }).waitUntilStopped();
	}
}
