/*
 * Receives messages from a durable topic subscription on one of two TIBCO EMS servers, indexed 0
 * and 1, and switches to the other server when a poll comes back empty or fails. Settings come
 * from the BasicInfo.pro properties, keyed by server name and receiver name. Connections live in
 * the shared BasicInfo.tibFactory cache under "server.recvN" as an array of {factory, connection,
 * usable flag}, so every receiver for the same server reuses them. The constructor reads the
 * configuration, checks the cached connection and builds a session and subscriber. receiveMessage
 * then polls, and it calls timeOut or rebuilds the session when a poll is empty or a JMS error
 * occurs.
 */
package com.solvodor.cpdsmessage;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgReceiverDur {

	final static Logger msgreceiverDurlogger = LoggerFactory.getLogger(MsgReceiverDur.class);
	/**
	 * One slot per server index; only the slot named by flag is live, and timeOut closes and nulls
	 * the current slot before switching.
	 */
	private Session[] revSession = new Session[2];
	private TopicSubscriber[] durSubscriber = new TopicSubscriber[2];

	/**
	 * Comma-split receiver setting: [0] is the topic name passed to Util.getDestination and [1] is
	 * the total receive timeout in milliseconds, e.g. "T,10000".
	 */
	private String[] revparam;
	private String selector;
	private String durname;
	private String server;
	private String username;
	private String userpwd;
	private String connParam;
	private String serverUrl;
	/**
	 * Index of the active server, 0 or 1; it picks both the property "server.recvN" and the cache
	 * key, and is flipped with XOR (0^1=1, 1^1=0).
	 */
	private int flag = 0;

	/**
	 * 初始化方法
	 * 
	 * @param server
	 *            服务器配置串
	 * @param name
	 *            接收配置名
	 * @throws CpdsMsgException
	 */
	public MsgReceiverDur(String server, String name) throws CpdsMsgException {
		// String literals are interned, so this lock is shared by every instance and by any other
		// code in the JVM that synchronizes on the same literal.
		synchronized ("createDurSubscriber") {

			this.server = server;
			selector = BasicInfo.pro.getProperty(server + "." + name + ".selector");
			String revParam = BasicInfo.pro.getProperty(server + "." + name);
			if (revParam == null || revParam.equals("")) {
				msgreceiverDurlogger.error("-3");
				throw new CpdsMsgException("-3");
			}
			revparam = revParam.split(",");

			durname = BasicInfo.pro.getProperty(server + "." + name + ".durname");
			username = BasicInfo.pro.getProperty(server + ".username");
			userpwd = BasicInfo.pro.getProperty(server + ".password");
			// Must have the form "count,delay"; initforconstructor, initConn and reset later split
			// it at the first comma.
			connParam = BasicInfo.pro.getProperty(server + ".connparam");
			if (connParam == null || connParam.equals("")) {
				msgreceiverDurlogger.error("-3");
				throw new CpdsMsgException("-3");
			}

			// Probes the cached connection for index flag (0 here) by opening and closing a
			// throwaway session; on failure the entry is marked unusable so initforconstructor
			// builds a new connection instead of reusing a dead one.
			if (BasicInfo.tibFactory.get(server + ".recv" + flag) != null) {
				try {
					Session tempsess = ((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1])
							.createSession(false, Session.CLIENT_ACKNOWLEDGE);
					tempsess.close();
				} catch (JMSException e) {
					BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
				}
			}
		}
		// Runs after the first lock is released and takes its own lock on a different literal.
		initforconstructor();
		msgreceiverDurlogger.debug("消息接收对象创建完成/MsgReceiver Object created");
	}

	/**
	 * 接收方辅助初始化方法
	 * 
	 * @throws CpdsMsgException
	 */
	private void initforconstructor() throws CpdsMsgException {

		synchronized ("receiverThreadLock") {
			// Reuse path: calling start on a connection that is already started has no effect in
			// JMS, so this is harmless for a shared connection.
			if (BasicInfo.tibFactory.get(server + ".recv" + flag) != null
					&& (boolean) BasicInfo.tibFactory.get(server + ".recv" + flag)[2]) {
				startConn((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1]);
			} else {

				TibjmsConnectionFactory factory = null;
				Connection connection = null;
				// The URLs of the two servers come from the keys "server.recv0" and
				// "server.recv1".
				String serverUrl = BasicInfo.pro.getProperty(server + ".recv" + flag);
				if (serverUrl == null || serverUrl.equals("")) {
					msgreceiverDurlogger.error("-3");
					throw new CpdsMsgException("-3");
				}
				factory = new TibjmsConnectionFactory();
				try {
					factory.setServerUrl(serverUrl);
				} catch (JMSException e1) {
					msgreceiverDurlogger
							.error("-15:" + e1.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-15");
				}
				// For "3,500" the attempt count is 3 and the delay is 500.
				factory.setConnAttemptCount(Integer.parseInt(connParam.substring(0, connParam.indexOf(','))));
				factory.setConnAttemptDelay(Integer.parseInt(connParam.substring(connParam.indexOf(',') + 1)));
				try {
					connection = factory.createConnection(username, userpwd);
				} catch (JMSException e) {
					System.out.println("hint:" + e.getMessage());
					// The first server refused the connection, so the second one is tried. If that
					// fails too, flag is swapped back and the failure goes to the caller.
					flag = flag ^ 1;

					String serverUrl1 = BasicInfo.pro.getProperty(server + ".recv" + flag);
					if (serverUrl1 == null || serverUrl1.equals("")) {
						msgreceiverDurlogger.error("-3");
						throw new CpdsMsgException("-3");
					}
					factory = new TibjmsConnectionFactory();
					try {
						factory.setServerUrl(serverUrl1);
					} catch (JMSException e1) {
						msgreceiverDurlogger.error(
								"-15:" + e1.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
						throw new CpdsMsgException("-15");
					}
					factory.setConnAttemptCount(Integer.parseInt(connParam.substring(0, connParam.indexOf(','))));
					factory.setConnAttemptDelay(Integer.parseInt(connParam.substring(connParam.indexOf(',') + 1)));
					try {
						connection = factory.createConnection(username, userpwd);
					} catch (JMSException e1) {
						msgreceiverDurlogger
								.error("-16:" + e1.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
						flag = flag ^ 1;
						throw new CpdsMsgException("-16");
					}
				}
				startConn(connection);
				// put replaces any entry marked unusable, and later receivers for the same server
				// pick up this connection.
				BasicInfo.tibFactory.put(server + ".recv" + flag, new Object[] { factory, connection, true });
			}
			try {
				// The session is taken from the cache entry, so this one step serves both the
				// reuse path and the new-connection path. With CLIENT_ACKNOWLEDGE, nothing in this
				// class acknowledges messages.
				revSession[flag] = ((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false,
						Session.CLIENT_ACKNOWLEDGE);
			} catch (JMSException e) {
				msgreceiverDurlogger
						.error("-12:" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-12");
			}

			setConsumer();
		}
	}

	/**
	 * Builds and caches a connection for the index flag currently names, with no fallback to the
	 * other server; timeOut calls it after flipping flag.
	 */
	void initConn() throws CpdsMsgException {

		synchronized ("receiverThreadLock") {
			Connection connection = null;
			String serverUrl = BasicInfo.pro.getProperty(server + ".recv" + flag);
			if (serverUrl == null || serverUrl.equals("")) {
				msgreceiverDurlogger.error("-3");
				throw new CpdsMsgException("-3");
			}
			TibjmsConnectionFactory factory = new TibjmsConnectionFactory();
			try {
				factory.setServerUrl(serverUrl);
			} catch (JMSException e1) {
				msgreceiverDurlogger.error("-15:" + e1.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-15");
			}
			factory.setConnAttemptCount(Integer.parseInt(connParam.substring(0, connParam.indexOf(','))));
			factory.setConnAttemptDelay(Integer.parseInt(connParam.substring(connParam.indexOf(',') + 1)));
			try {
				connection = factory.createConnection(username, userpwd);
			} catch (JMSException e) {
				msgreceiverDurlogger.error("-16:" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-16");
			}
			startConn(connection);
			BasicInfo.tibFactory.put(server + ".recv" + flag, new Object[] { factory, connection, true });
		}
	}

	/**
	 * Needs a cache entry for the current flag, which timeOut ensures through isConnected or
	 * initConn before calling this.
	 */
	void initSessCsum() throws CpdsMsgException {

		try {
			revSession[flag] = ((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false,
					Session.CLIENT_ACKNOWLEDGE);
		} catch (JMSException e) {
			msgreceiverDurlogger.error("-12:" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-12");
		}

		setConsumer();
	}

	/**
	 * 连接开始方法
	 * 
	 * @param conn
	 * @throws CpdsMsgException
	 */
	private void startConn(Connection conn) throws CpdsMsgException {

		// Delivery to consumers does not begin until the connection is started; a failure becomes
		// -17.
		try {
			conn.start();
		} catch (JMSException e) {
			msgreceiverDurlogger.error("-17:" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-17");
		}
	}

	/**
	 * 设置消费者方法
	 * 
	 * @throws CpdsMsgException
	 */
	private void setConsumer() throws CpdsMsgException {

		// The same durname is used on both servers. The topic is resolved from revparam[0] by
		// Util.getDestination and must be a Topic for the cast to succeed.
		if (selector == null || selector.equals("")) {
			try {
				durSubscriber[flag] = revSession[flag]
						.createDurableSubscriber((Topic) Util.getDestination(revparam[0], revSession[flag]), durname);
			} catch (JMSException e) {
				msgreceiverDurlogger.error("-11:" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-11");
			}
		} else {
			try {
				// When a selector is configured, it filters the durable subscription named durname.
				durSubscriber[flag] = revSession[flag].createDurableSubscriber(
						(Topic) Util.getDestination(revparam[0], revSession[flag]), durname, selector, false);
			} catch (JMSException e) {
				msgreceiverDurlogger.error("-11:" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-11");
			}
		}
	}

	/**
	 * 检查连接是否可用
	 * 
	 * @return true可用 false不可用
	 */
	boolean isConnected() {

		// A missing entry yields false without a probe. A failed probe marks the entry unusable,
		// so receiveMessage switches servers on its next call.
		try {
			if (BasicInfo.tibFactory.get(server + ".recv" + flag) == null) {
				return false;
			}
			Connection preConn = (Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1];
			Session tempsess = preConn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			tempsess.close();
			return true;
		} catch (JMSException e) {
			msgreceiverDurlogger
					.error("连接异常/conn exception:" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
			BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
			return false;
		}
	}

	/**
	 * 检查当前会话是否可用
	 */
	boolean checkSess() {

		// An anonymous producer (null destination) tests the session without touching any topic.
		if (revSession[flag] == null) {
			return false;
		} else {
			try {
				MessageProducer temp = revSession[flag].createProducer(null);
				temp.close();
				return true;
			} catch (JMSException e) {
				return false;
			}
		}
	}

	/**
	 * 超时方法，切换到另一台服务器接收
	 * 
	 * @throws CpdsMsgException
	 * @throws JMSException
	 */
	private Message timeOut() throws CpdsMsgException, JMSException {

		msgreceiverDurlogger.info("开始切换/start switch");
		// Closing a durable subscriber does not remove its subscription, so messages published
		// meanwhile are kept on that server.
		if (durSubscriber[flag] != null) {
			durSubscriber[flag].close();
			durSubscriber[flag] = null;
		}
		if (revSession[flag] != null) {
			revSession[flag].close();
			revSession[flag] = null;
		}
		// Switches to the other server; the rest of the method works on the new index.
		flag = flag ^ 1;
		if (!isConnected()) {
			try {
				initConn();
			} catch (Exception e) {
				// If the other server cannot be connected either, this recurses and swaps back,
				// unless the server just left is down too; then the error goes to the caller.
				Object[] left = BasicInfo.tibFactory.get(server + ".recv" + (flag ^ 1));
				if (left == null || !(boolean) left[2]) {
					throw e;
				}
				return timeOut();
			}
		}
		initSessCsum();
		// Each poll waits half the configured timeout: "10000" gives 5000 ms. A value of 0 or 1
		// gives 0, which JMS receive treats as no time limit.
		return durSubscriber[flag].receive(Long.valueOf(revparam[1]) / 2);
	}

	/**
	 * 主要的消息接收方法
	 * 
	 * @throws CpdsMsgException
	 */
	public Message receiveMessage() throws CpdsMsgException {

		Message msg = null;
		try {
			// Guards the access to revparam[1] below; a receiver setting without a comma ends here
			// with -26.
			if (revparam.length < 2) {
				msgreceiverDurlogger.error("-26");
				throw new CpdsMsgException("-26");
			}
			// If the current entry is usable, the current subscriber is polled; otherwise the call
			// switches servers at once.
			if (BasicInfo.tibFactory.get(server + ".recv" + flag) != null
					&& (boolean) BasicInfo.tibFactory.get(server + ".recv" + flag)[2]) {
				msg = durSubscriber[flag].receive(Long.valueOf(revparam[1]) / 2);
			} else {
				msg = this.timeOut();
			}
			// After an empty poll the call switches and polls the other server. With "10000", an
			// idle call waits about 10000 ms over both servers and leaves flag on the other one,
			// so repeated empty calls alternate between servers.
			if (msg == null) {
				msg = this.timeOut();
			}
		} catch (NumberFormatException e) {
			msgreceiverDurlogger.error("-26");
			throw new CpdsMsgException("-26");
		} catch (JMSException e) {
			msgreceiverDurlogger.error(
					"消息接收异常：" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber() + ";开始恢复/start recover");
			try {
				// First recovery step: the old session is closed, then a new session and subscriber
				// are made on the same connection, which is then marked usable again.
				if (revSession[flag] != null) {
					revSession[flag].close();
				}
				revSession[flag] = ((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false,
						Session.CLIENT_ACKNOWLEDGE);
				BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = true;
				setConsumer();
				// Polls again on the rebuilt subscriber with the same half timeout; if nothing
				// arrives, the call switches servers as on the normal path.
				msg = durSubscriber[flag].receive(Long.valueOf(revparam[1]) / 2);
				if (msg == null) {
					msg = this.timeOut();
				}
				return msg;
			} catch (JMSException e1) {
				msgreceiverDurlogger
						.error("连接断开,connection close：" + e1.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
				// Marking the entry unusable here sends later calls straight to timeOut until some
				// path marks it usable again.
				BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
				try {
					msg = this.timeOut();
				} catch (JMSException e11) {
					msgreceiverDurlogger
							.error("-5:" + e11.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
					e11.printStackTrace();
					// Only a JMSException from timeOut becomes -5; a CpdsMsgException from
					// initConn or initSessCsum passes through unchanged.
					throw new CpdsMsgException("-5");
				}
			}
		}
		msgreceiverDurlogger.debug("消息接收完成/receive finish");
		if (msg != null) {
			// The encoding is applied only when BasicInfo.coding is set and non-empty. A null
			// message skips this block and the method returns null.
			if (BasicInfo.coding != null && !BasicInfo.coding.equals("")) {
				try {
					Tibjms.setMessageEncoding(msg, BasicInfo.coding);
				} catch (JMSException e) {
					msgreceiverDurlogger.error("编码异常/encoding excption：" + e.getMessage() + ";line:"
							+ new Exception().getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-30");
				}
			}
			try {
				// A failure to read the message ID turns into -31 even though a message was
				// received.
				msgreceiverDurlogger.debug("消息/msg" + msg.getJMSMessageID());
			} catch (JMSException e) {
				msgreceiverDurlogger.error("获取消息ID异常/get msgID excption：" + e.getMessage() + ";line:"
						+ new Exception().getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-31");
			}
		}
		return msg;
	}

	/**
	 * 关闭连接方法
	 */
	void closeReceiver() {

		// Only connections marked usable are closed, and are then marked unusable. Entries marked
		// false stay in the cache without being closed.
		for (int i = 0; i < 2; i++) {
			// The cache is keyed only by server and index, so these connections may be shared with
			// other receivers for the same server, and closing them affects those receivers too.
			if (BasicInfo.tibFactory.get(server + ".recv" + i) != null
					&& (boolean) BasicInfo.tibFactory.get(server + ".recv" + i)[2]) {
				try {
					((Connection) BasicInfo.tibFactory.get(server + ".recv" + i)[1]).close();
				} catch (JMSException e) {
					msgreceiverDurlogger
							.error("关闭连接异常：" + e.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
					e.printStackTrace();
				}
				// With the flag false, the next constructor or receive for this server builds a
				// new connection instead of reusing this one.
				BasicInfo.tibFactory.get(server + ".recv" + i)[2] = false;
			}
		}
	}

	/**
	 * Rebuilds the subscriber on the current server in stages: first on the same session, then on
	 * a new session, then on a new connection from the cached factory.
	 */
	void reset() throws CpdsMsgException {

		try {
			// The producer probe checks the session. The old subscriber is closed before
			// setConsumer because JMS allows only one active subscriber per durable subscription.
			MessageProducer tempprod = this.revSession[flag].createProducer(null);
			tempprod.close();
			this.durSubscriber[flag].close();
			this.setConsumer();
		} catch (JMSException e3) {
			// The entry stays marked unusable during the rebuild.
			BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
			try {
				this.revSession[flag] = ((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1])
						.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			} catch (JMSException e1) {
				try {
					// The cached factory keeps the URL and the attempt settings. The new
					// connection replaces slot [1] of the same cached array, so other holders of
					// the entry see it.
					BasicInfo.tibFactory.get(server + ".recv" + flag)[1] = ((TibjmsConnectionFactory) BasicInfo.tibFactory.get(server + ".recv" + flag)[0])
							.createConnection(username, userpwd);
				} catch (JMSException e2) {
					msgreceiverDurlogger.error("-16:" + e2.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-16");
				}
				this.startConn((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1]);
				try {
					this.revSession[flag] = ((Connection) BasicInfo.tibFactory.get(server + ".recv" + flag)[1])
							.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				} catch (JMSException e31) {
					msgreceiverDurlogger
							.error("-12:" + e31.getMessage() + ";line:" + new Exception().getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-12");
				}
			}
			this.setConsumer();
			// The entry is marked usable only after setConsumer succeeds; if setConsumer throws,
			// the entry stays false.
			BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = true;
		}
		msgreceiverDurlogger.info("恢复完成");
	}
}
