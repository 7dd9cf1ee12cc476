package com.solvodor.cpdsmessage;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * receiver class
 * <ol>
 * <li><font color="red">Important attributes</font>:1st is primary/previous making connection,2nd is secondary;</li>
 * <li>judge whether change the receiving server by <i>receiveMessage</i> method throw timeout exception or not,if throw timeout,then change(for say,primary change to secondary).</li>
 * </ol>
 **/
public class MsgReceiver {


	final static Logger msgreceiverlogger = LoggerFactory.getLogger(MsgReceiver.class);

	/**
	 * Index 0 and 1 follow flag: slot 0 belongs to server.recv0 and slot 1 to server.recv1.
	 */
	private Session[] revSession = new Session[2];
	private MessageConsumer[] msgConsumer = new MessageConsumer[2];

	/** destination,receive time limit **/
	private String[] revparam;
	private String selector;
	private String server;
	private String username;
	private String userpwd;
	/** host:port切换 **/
	private int flag = 0;

	/**times of trying making conn,and try interval**/
	private String connParam;

	/**
	 * 构造函数/constructor method
	 * @param server
	 * @param name
	 * @throws CpdsMsgException
	 */
	public MsgReceiver(String server, String name) throws CpdsMsgException {
		// Locking on a string literal shares the lock with every class that uses the same interned
		// literal; this lock differs from "receiverThreadLock" below.
		synchronized ("receiverThreadLock1") 
		{
			this.server = server;
			selector = BasicInfo.pro.getProperty(server + "." + name+ ".selector");

			// Value is "destination,timeout"; receiveMessage needs both parts and waits half of
			// the timeout per receive.
			String revParam = BasicInfo.pro.getProperty(server + "." + name);
			if (revParam == null || revParam.equals("")) {
				msgreceiverlogger.error("-3");
				throw new CpdsMsgException("-3");
			}
			revparam = revParam.split(",");
			
			this.username = BasicInfo.pro.getProperty(server + ".username");
			this.userpwd = BasicInfo.pro.getProperty(server + ".password");
			
			// Must read "attemptCount,attemptDelay"; a missing comma makes indexOf return -1 and
			// substring throw at connection time.
			this.connParam = BasicInfo.pro.getProperty(server + ".connparam");
			if (connParam == null || connParam.equals("")) {
				msgreceiverlogger.error("-3");
				throw new CpdsMsgException("-3");
			}
			
			// A connection cached by an earlier receiver for the same server is probed with a
			// throwaway session; on failure its status slot [2] is set false so it gets rebuilt.
			if(BasicInfo.tibFactory.get(server + ".recv" + flag) != null){
				/**验证连接是否有异常/if conn exception**/
				try{
					Session tempsess = ((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE);
					tempsess.close();
				}catch (JMSException e) {
					msgreceiverlogger.error("连接异常/conn exception:"+ e.getMessage() + ";line:" + (new Exception()).getStackTrace()[0].getLineNumber());
					/**标记连接异常/mark conn exception**/
					BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
				}
			}
		}
		
		initforconstructor();
		msgreceiverlogger.debug("消息接收对象创建完成/MsgReceiver Object created");

	}

	
	/**
	 * 初始化 only for constructor/initial mothed only for constructor
	 * @throws CpdsMsgException
	 */
	private void initforconstructor() throws CpdsMsgException {

		synchronized ("receiverThreadLock") {
			
			// Reuses the shared connection only while its status is true; otherwise builds a new
			// one and replaces the map entry.
			if((BasicInfo.tibFactory.get(server + ".recv" + flag) != null) && 
					(Boolean)BasicInfo.tibFactory.get(server + ".recv" + flag)[2]){
				/**judge conn exception**/
				startConn((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]);
			}else{
				
				//创建connection factory
				TibjmsConnectionFactory factory = null;
				Connection connection = null;
				String serverUrl = BasicInfo.pro
						.getProperty(server + ".recv" + flag);
				if (serverUrl == null || serverUrl.equals("")) 
				{
					msgreceiverlogger.error("-3");
					throw new CpdsMsgException("-3");
				}
				factory = new TibjmsConnectionFactory();
				try {
					factory.setServerUrl(serverUrl);
				} catch (JMSException e1) {
					msgreceiverlogger.error("-15:"+ e1.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-15");
				}
				factory.setConnAttemptCount(Integer.parseInt(connParam
						.substring(0, connParam.indexOf(','))));
				factory.setConnAttemptDelay(Integer.parseInt(connParam
						.substring(connParam.indexOf(',') + 1)));
				
				try {
					connection = factory.createConnection(
							username, userpwd);
				} catch (JMSException e) {
					System.out.println("hint:"+e.getMessage());
					// Primary failed, so switch to the other URL (0 becomes 1, 1 becomes 0).
					flag ^= 1;
					String serverUrl1 = BasicInfo.pro.getProperty(server + ".recv" + flag);
					if (serverUrl1 == null || serverUrl1.equals("")) 
					{
						msgreceiverlogger.error("-3");
						throw new CpdsMsgException("-3");
					}
					factory = new TibjmsConnectionFactory();
					try {
						factory.setServerUrl(serverUrl1);
					} catch (JMSException e1) {
						msgreceiverlogger.error("-15:"+ e1.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
						throw new CpdsMsgException("-15");
					}
					factory.setConnAttemptCount(Integer.parseInt(connParam.substring(0, connParam.indexOf(','))));
					factory.setConnAttemptDelay(Integer.parseInt(connParam.substring(connParam.indexOf(',') + 1)));
					//创建connection
					try {
						connection = factory.createConnection(username, userpwd);
					} catch (JMSException e1) {
						e1.printStackTrace();	
						msgreceiverlogger.error("-16:"+ e1.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
						// Both URLs failed: flip back and report it to the caller.
						flag ^= 1;
						throw new CpdsMsgException("-16");
					}
				}
				startConn(connection);
				// Entry layout is {factory, connection, status}; status true marks it usable by
				// every receiver on this server.
				BasicInfo.tibFactory.put(server + ".recv" + flag,new Object[] { factory, connection, true });
			}
			
		
			try {
				// After a failover, flag points at whichever server actually connected, so session
				// and consumer land in that slot.
				revSession[flag] = ((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE);
			} catch (JMSException e) {
				msgreceiverlogger.error("-12:"+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-12");
			}
			setConsumer();
		}

	}
	/**
	 * 初始化conn  only for timeout switching
	 * Initialize connect, only for timeout switching
	 * @throws CpdsMsgException
	 */
	void initConn() throws CpdsMsgException {

		synchronized ("receiverThreadLock") {
			Connection connection = null;
			// Unlike the constructor path, this fails with -16 instead of trying the other server;
			// timeOut handles that alternation.
			String serverUrl = BasicInfo.pro.getProperty(server + ".recv" + flag);
			if (serverUrl == null || serverUrl.equals("")) 
			{
				msgreceiverlogger.error("-3");
				throw new CpdsMsgException("-3");
			}
			TibjmsConnectionFactory factory = new TibjmsConnectionFactory();
			
			try {
				factory.setServerUrl(serverUrl);
			} catch (JMSException e1) {
				msgreceiverlogger.error("-15:"+ e1.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-15");
			}
			factory.setConnAttemptCount(Integer.parseInt(connParam.substring(0, connParam.indexOf(','))));
			factory.setConnAttemptDelay(Integer.parseInt(connParam.substring(connParam.indexOf(',') + 1)));
			try {
				connection = factory.createConnection(username, userpwd);
			} catch (JMSException e) {
				msgreceiverlogger.error("-16:"+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-16");
			}
			startConn(connection);
			
			BasicInfo.tibFactory.put(server + ".recv" + flag, new Object[] { factory,connection, true });
		}
	}
	/**
	 * 创建session and consumer  only for timeout switching
	 * Initialize sesion and consumer, only for timeout switching
	 * @throws CpdsMsgException
	 */
	void initSessCsum() throws CpdsMsgException {

		try {
			revSession[flag] = ((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE);
		} catch (JMSException e) {
			msgreceiverlogger.error("-12:"+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-12");
		}
		setConsumer();
	}
	/**
	 * start conn
	 * @param conn
	 * @throws CpdsMsgException
	 */
	private void startConn(Connection conn) throws CpdsMsgException {

		try {
			conn.start();
		} catch (JMSException e) {
			msgreceiverlogger.error("-17:"+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-17");
		}
	}

	/**
	 * set MessageConsumer
	 * @throws CpdsMsgException
	 */
	private void setConsumer() throws CpdsMsgException {

		// An empty selector counts as none, so the consumer receives everything on the
		// destination.
		if (selector != null && !selector.equals("")) {
			try {
				msgConsumer[flag] = revSession[flag]
						.createConsumer(Util.getDestination(revparam[0], revSession[flag]), selector);
			} catch (JMSException e) {
				msgreceiverlogger.error("-11:"+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-11");
			}
		} else 
		{
			try {
				msgConsumer[flag] = revSession[flag]
						.createConsumer(Util.getDestination(revparam[0], revSession[flag]));
			} catch (JMSException e) {
				msgreceiverlogger.error("-11:"+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-11");
			}
		}
	}
	/**
	 * 验证连接是否有效 only judge whether conn is ok
	 * @return true means normal status
	 */
	boolean isConnected() {
		try {
			if(BasicInfo.tibFactory.get(server + ".recv" + flag) == null){
				return false;
			}
				Connection preConn = (Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1];
				Session tempsess = preConn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				tempsess.close();
			
		} catch (JMSException e) {
			msgreceiverlogger.error("连接异常/conn exception:"+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
			// On failure the map entry is marked unusable so the next receiveMessage goes through
			// timeOut.
			BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
			return false;
		}
		return true;
	}
	/**
	 * only judge session is ok
	 * @return
	 */
	boolean checkSess() 
	{
		if(revSession[flag] == null)
		{
			return false;
		}
		try 
		{
			// A producer with no destination is a cheap probe; failure means the session itself is
			// closed.
			MessageProducer temp = revSession[flag].createProducer(null);
			temp.close();
			return true;
		} catch (JMSException e) 
		{
			return false;
		}
	}


	/**
	 * 机制不好的情况下超时切换 bad switching if timeout,low efficiency
	 * @return
	 * @throws CpdsMsgException
	 * @throws JMSException
	 */
	private Message timeOut() throws CpdsMsgException, JMSException {

		/**判断是否要切换/decide whether switch**/
		//flag==0,返回的是recv1
		msgreceiverlogger.info("开始切换/start switch");

		// The current slot's consumer and session are closed before the flip, so only one server
		// is consumed from at a time.
		if (msgConsumer[flag] != null) {
			msgConsumer[flag].close();
			msgConsumer[flag] = null;
		}
		if (revSession[flag] != null) {
			revSession[flag].close();
			revSession[flag] = null;
		}
		// Alternates servers; e.g. timeout 10000 gives a 5000 ms wait on each server per call.
		flag = flag ^ 1;
		
		if (!isConnected()) {
			// If the other server cannot connect either, recursion flips back again, unless the
			// server just left is down too; then the error goes to the caller.
			try{
				initConn();
			}catch (Exception e) {
				//1 judge whether can conn
				Object[] left = BasicInfo.tibFactory.get(server + ".recv" + (flag ^ 1));
				if (left == null || !(Boolean) left[2]) {
					throw e;
				}
				return timeOut();
			}
		}
		//2 create session and consumer
		initSessCsum();

		// A null result goes back to the caller; each timeOut call switches servers only once.
		return msgConsumer[flag].receive(Long.valueOf(revparam[1]) / 2);
	}

	/**
	 * 消息接收/message receiving
	 * 
	 * @return the received message
	 * @throws CpdsMsgException
	 **/
	public Message receiveMessage() throws CpdsMsgException {

		Message msg = null;
		try {
			// A missing timeout part is reported as -26, the same code used for a non-numeric
			// timeout.
			if (revparam.length < 2) 
			{
				msgreceiverlogger.error("-26");
				throw new CpdsMsgException("-26");
			}
			
			// Uses the current server while its shared entry is marked usable; otherwise switches
			// first.
			if((BasicInfo.tibFactory.get(server + ".recv" + flag) != null) && 
					(Boolean)BasicInfo.tibFactory.get(server + ".recv" + flag)[2]){
				//receive message
				msg = msgConsumer[flag].receive(Long.valueOf(revparam[1]) / 2);
			}else{
				msg = timeOut();
			}
			/**如果是空消息，只参与切换for judge whether switch if empty message**/
			if(msg == null){
				msg = timeOut();
			}
		} catch (NumberFormatException e) {
			msgreceiverlogger.error("-26");
			throw new CpdsMsgException("-26");
		} catch (JMSException e) {
			msgreceiverlogger.error("消息接收异常："+ e.getMessage() + ";line:"
					+ (new Exception()).getStackTrace()[0].getLineNumber() + ";开始恢复/start recover");
			try {
				// First recovery attempt: the old session is closed, a new session and consumer are
				// made on the same server, then the status is marked usable again.
				if (revSession[flag] != null) {
					revSession[flag].close();
				}
				revSession[flag] = ((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE);
				BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = true;
				setConsumer();
			
				msg = msgConsumer[flag].receive(Long.valueOf(revparam[1]) / 2);
				if(msg == null){
					msg = timeOut();
				}
				return msg;
			} catch (JMSException e1) {
				msgreceiverlogger.error("连接断开,connection close：" + e1.getMessage() + ";line:" + (new Exception()).getStackTrace()[0].getLineNumber());
				// The recovery also failed, so the entry is marked unusable and another switch is
				// tried; a JMS failure there becomes -5.
				BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
				try{
					msg = timeOut();
				}catch (JMSException e11) {
					msgreceiverlogger.error("-5:"+ e11.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
					e11.printStackTrace();
					throw new CpdsMsgException("-5");
				}
			}
		}

		msgreceiverlogger.debug("消息接收完成/receive finish");
		/**系统编码/system encoding**/
		if (msg != null) {
			
			if (BasicInfo.coding != null && !BasicInfo.coding.equals("")) {
				try {
					// Sets the charset used to decode string content from the configured "code"
					// property.
					Tibjms.setMessageEncoding(msg, BasicInfo.coding);
				} catch (JMSException e) {
					msgreceiverlogger.error("编码异常/encoding excption："+ e.getMessage() + ";line:"+ (new Exception()).getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-30");
				}
			}
			
			try {
				msgreceiverlogger.debug("消息/msg"+ msg.getJMSMessageID());
			} catch (JMSException e) {
				msgreceiverlogger.error("获取消息ID异常/get msgID excption："+ e.getMessage() + ";line:"	+ (new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-31");
			}
		}
		
		return msg;
	}

	/**
	 * 关闭接收者/close receiver<br>
	 * 	<font color="red">NOTICE:all the connections of server will dead</font>
	 **/
	void closeReceiver() 
	{
		
		// Closes both servers' shared connections, which stops every receiver using this server
		// name, not just this one; entries stay in the map, marked unusable.
		for (int i = 0; i < 2; i++) 
		{
			if(BasicInfo.tibFactory.get(server + ".recv" + i) != null)
			{
				if((Boolean)BasicInfo.tibFactory.get(server + ".recv" + i)[2])
				{
					try {
						((Connection)BasicInfo.tibFactory.get(server + ".recv" + i)[1]).close();
					} catch (JMSException e) {
						msgreceiverlogger.error("关闭连接异常："+ e.getMessage() + ";line:"	+ (new Exception()).getStackTrace()[0].getLineNumber());
						e.printStackTrace();
					}
					BasicInfo.tibFactory.get(server + ".recv" + i)[2] = false;
				}
			}
		}
	}

	/**
	 * reset method for receive module
	 * @throws CpdsMsgException
	 */
	void reset() throws CpdsMsgException
	{
		try 
		{
			// Probes the session; if it works, only the consumer is closed and recreated on it.
			MessageProducer tempprod = revSession[flag].createProducer(null);
			tempprod.close();
			msgConsumer[flag].close();
			setConsumer();
		} catch (JMSException e3) {
			//judge session exception
			BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = false;
			try {
				//session has exception,create again
				revSession[flag] = ((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE);
			} catch (JMSException e1) {
				/**session异常断开 judge whether conn dead**/
				try {
					// The connection is rebuilt with the stored factory and replaces slot [1] in
					// place.
					BasicInfo.tibFactory.get(server + ".recv" + flag)[1] = ((TibjmsConnectionFactory)BasicInfo.tibFactory.get(server + ".recv" + flag)[0]).createConnection(username, userpwd);
				} catch (JMSException e2) {
					msgreceiverlogger.error("-16:"+ e2.getMessage() + ";line:"	+ (new Exception()).getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-16");
				}
				startConn((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]);
				try {
					//conn have created, so create session
					revSession[flag] = ((Connection)BasicInfo.tibFactory.get(server + ".recv" + flag)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE);
				} catch (JMSException e31) {
					msgreceiverlogger.error("-12:"+ e31.getMessage() + ";line:"	+ (new Exception()).getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-12");
				}
			}
			//session have created, so create consumer
			setConsumer();
			BasicInfo.tibFactory.get(server + ".recv" + flag)[2] = true;
		}
		msgreceiverlogger.info("恢复完成");
	}
}
