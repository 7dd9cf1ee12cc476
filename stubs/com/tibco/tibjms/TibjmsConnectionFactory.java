/*
 * Stand-in for the EMS Java client's connection factory, written for this project's callers
 * (MsgSender, MsgReceiver, MsgReceiverDur). It is not the vendor's class: the work is handed on to
 * Apache ActiveMQ's client, talking to the stand-in server in tibemsd.Tibemsd.
 */
package com.tibco.tibjms;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsConnectionFactory extends ActiveMQConnectionFactory {

	private int connAttemptCount = 1;
	private int connAttemptDelay = 0;

	public TibjmsConnectionFactory() {
		// messages are handed to a session in the transport's (daemon) thread, not in a pool thread
		setAlwaysSessionAsync(false);
	}

	/**
	 * Takes a server URL of the form tcp://host:port. The client's transport threads are made
	 * daemon threads, so a program ends once its main returns.
	 */
	public void setServerUrl(String serverUrl) throws JMSException {
		URI uri;
		try {
			uri = new URI(serverUrl);
		} catch (URISyntaxException e) {
			throw new JMSException("invalid server URL: " + serverUrl);
		}
		// Only a single tcp URL is accepted here. The EMS factory also takes ssl URLs and
		// comma-separated fault-tolerant lists.
		if (!"tcp".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
			throw new JMSException("invalid server URL: " + serverUrl);
		}
		setBrokerURL("tcp://" + uri.getHost() + ":" + uri.getPort() + "?daemon=true");
	}

	public void setConnAttemptCount(int connAttemptCount) {
		this.connAttemptCount = connAttemptCount;
	}

	public void setConnAttemptDelay(int connAttemptDelay) {
		this.connAttemptDelay = connAttemptDelay;
	}

	/**
	 * Tries up to the attempt count, the delay in ms apart, and throws the last failure. Each
	 * connection gets its own client ID, which durable subscribers need.
	 */
	@Override
	public Connection createConnection(String userName, String password) throws JMSException {
		for (int attempt = 1;; attempt++) {
			try {
				Connection connection = super.createConnection(userName, password);
				connection.setClientID(UUID.randomUUID().toString());
				return connection;
			} catch (JMSException e) {
				if (attempt >= connAttemptCount) {
					throw e;
				}
				try {
					Thread.sleep(connAttemptDelay);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}
}
