/*
 * Sends JMS text messages to a TIBCO EMS server whose URL, credentials, connection retry settings,
 * compression flag and per-service destination list are read from BasicInfo.pro under keys
 * prefixed with the server name. Construction reuses the connection and session cached per server
 * in BasicInfo.tibFactory and BasicInfo.producerSession, calling init to build them when they are
 * absent or the connection fails a probe, and then binds a producer to the service's first
 * destination. Callers build a message with createsetMessage and pass it to sendMessage, and each
 * of these falls back once to reset on a JMS failure. Construction, recovery and each use of the
 * shared session or producer lock the same interned string literal, so every instance in the JVM
 * is serialized on one lock.
 */
package com.solvodor.cpdsmessage;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息发送
 *
 */
public class MsgSender {

	static final Logger msgsenderlogger =LoggerFactory.getLogger(MsgSender.class);
	private String server; //服务器
	/**
	 * Only the value "1" turns on the compression property in createsetMessage; any other value or
	 * a missing key leaves messages uncompressed.
	 */
	private String compress;
	/**
	 * Holds the comma-split service setting, and only element 0 is used, as the destination name.
	 */
	private String[] sendparam;	//发送消息所需参数集

	/**
	 * Bound to destination sendparam[0] on the shared per-server session; reset closes it and
	 * replaces it.
	 */
	private MessageProducer msgProducer; //消息生产者
	private String serverUrl;
	/**
	 * Has the form "count,delay", for example "3,500", which gives 3 connection attempts with a
	 * delay setting of 500.
	 */
	private String connParam;
	private String username; //用户名
	private String userpwd;
	
	public MsgSender(String server,String service) throws CpdsMsgException {
		
		// String literals are interned, so this lock object is shared with createsetMessage,
		// sendMessage and all other MsgSender instances.
		synchronized("senderThreadLock")	{
			this.server=server;
		compress=BasicInfo.pro.getProperty(server+".compress");
		username=BasicInfo.pro.getProperty(server+".username");
		userpwd=BasicInfo.pro.getProperty(server+".password");
		serverUrl=BasicInfo.pro.getProperty(server);
		// A missing or empty URL, connparam or service setting fails with code -3 before any
		// connection work starts.
		if(serverUrl==null||serverUrl.equals("")){
			msgsenderlogger.error("-3");
			throw new CpdsMsgException("-3");
		}
		connParam=BasicInfo.pro.getProperty(server+".connparam");
		if(connParam==null||connParam.equals("")){
			msgsenderlogger.error("-3");
			throw new CpdsMsgException("-3");
		}
		String sendParam=BasicInfo.pro.getProperty(server+"."+service);
		if(sendParam==null||sendParam.equals("")){
			msgsenderlogger.error("-3");
			throw new CpdsMsgException("-3");
		}
		// For example, "QA,TB" yields sendparam[0] = "QA", which is later resolved as a queue.
		sendparam=sendParam.split(",");
		if(BasicInfo.tibFactory.get(server)!=null)	{
			try {
				// Opening and then closing a throwaway session probes whether the cached
				// connection still works; a failure rebuilds both cached entries through init.
				Session tempsess=((Connection)BasicInfo.tibFactory.get(server)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE);
				tempsess.close();
			} catch (JMSException e) {
				msgsenderlogger.error("连接异常/connection exception:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				init();
			}
		}
		// Nothing is cached yet for this server, so init creates the connection and session.
		if(BasicInfo.tibFactory.get(server)==null||BasicInfo.tibFactory.get(server).equals(""))	{
		init();}
		try {
			msgProducer=BasicInfo.producerSession.get(server).createProducer(Util.getDestination(sendparam[0],BasicInfo.producerSession.get(server)));
		} catch (JMSException e) {
			msgsenderlogger.error("-18:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-18");
		}
		}
		
		
		msgsenderlogger.debug("消息发送对象创建完成/MsgSender object created");
	}
	
	/**
	 * Builds a factory from serverUrl and connParam, connects with the stored credentials, opens a
	 * non-transacted client-acknowledge session and stores both under this server, overwriting any
	 * earlier entries.
	 */
	void init()  throws CpdsMsgException {
		Connection connection=null;
		Session session=null;
		TibjmsConnectionFactory factory=new TibjmsConnectionFactory();
		
		try {
			factory.setServerUrl(serverUrl);
		} catch (JMSException e1) {
			msgsenderlogger.error("-15:"+e1.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-15");
		}
		// Text before the first comma sets the attempt count and text after it sets the delay;
		// with no comma, substring(0,-1) throws, and non-numeric text throws
		// NumberFormatException, and neither is wrapped in CpdsMsgException.
		factory.setConnAttemptCount(Integer.parseInt(connParam.substring(0,connParam.indexOf(','))));
		factory.setConnAttemptDelay(Integer.parseInt(connParam.substring(connParam.indexOf(',')+1)));
		try {
			connection = factory.createConnection(username, userpwd);
		} catch (JMSException e) {
				msgsenderlogger.error("-16:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-16");
		}
		// The connection is published only with its session, so a session failure leaves no
		// connection entry without a matching session.
		try {
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		} catch (JMSException e) {
			msgsenderlogger.error("-12:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-12");
		}
		// Slot 0 keeps the factory so reset can reconnect, and slot 1 keeps the connection that
		// the constructor and reset create sessions on.
		BasicInfo.tibFactory.put(server,new Object[]{factory,connection,true});
		BasicInfo.producerSession.put(server,session);
		
	}
	
		
	/**
	 * Escalates in steps: it first recreates the producer on the current session, then it opens a
	 * new session on the cached connection, and only after that fails does it make a new
	 * connection from the cached factory.
	 */
	void reset() throws CpdsMsgException{
		try {
			// Creating and closing an unbound producer tests the session before the working
			// producer is closed and rebuilt.
			MessageProducer tempprod=BasicInfo.producerSession.get(server).createProducer(null);
			tempprod.close();
			msgProducer.close();
			msgProducer=BasicInfo.producerSession.get(server).createProducer(Util.getDestination(sendparam[0],BasicInfo.producerSession.get(server)));
		
		} catch (JMSException e3) {
			
			try {
				BasicInfo.producerSession.put(server,((Connection)BasicInfo.tibFactory.get(server)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE));
			} catch (JMSException e1) {
							
				try {
					// The new connection replaces slot 1 inside the existing array, so every later
					// lookup through the map sees it.
					BasicInfo.tibFactory.get(server)[1]=((TibjmsConnectionFactory)BasicInfo.tibFactory.get(server)[0]).createConnection(username, userpwd);
				} catch (JMSException e2) {
					msgsenderlogger.error("-16:"+e2.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-16");
					}
				try {
					BasicInfo.producerSession.put(server,((Connection)BasicInfo.tibFactory.get(server)[1]).createSession(false, Session.CLIENT_ACKNOWLEDGE));
				} catch (JMSException e31) {
					msgsenderlogger.error("-12:"+e31.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
					throw new CpdsMsgException("-12");
				}
	
			}
			// This runs after either recovery path, binding a fresh producer to the session that
			// is now cached.
			try {
				msgProducer=BasicInfo.producerSession.get(server).createProducer(Util.getDestination(sendparam[0],BasicInfo.producerSession.get(server)));
			} catch (JMSException e4) {
				msgsenderlogger.error("-18:"+e4.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-18");}
		}
		msgsenderlogger.info("恢复完成/recover finish");
			
	}

	/**
	 * 创建消息
	 *
	 * 
	 * @param map
	 *            JMS属性信息
	 * @param text
	 *            消息体(文本消息)
	 * @return 文本消息object
	 */

	public Message createsetMessage(Map<String, String> map,String text) throws CpdsMsgException {
		// A null map is rejected with -27, while an empty map is accepted and adds no properties.
		if (map == null) {
			msgsenderlogger.error("-27");
			throw new CpdsMsgException("-27");
		}
		// The message is created on the shared session. If that fails, the session is rebuilt once
		// and creation is retried. Every use of the shared session holds the lock that
		// construction and recovery hold.
		TextMessage msg=null;
		try {
			synchronized("senderThreadLock")	{
			 // Only the session call holds the lock; the steps that fill in the message work on
			 // the new object, outside the lock.
			 msg = BasicInfo.producerSession.get(server).createTextMessage();}
		} catch (JMSException e) {

			synchronized("senderThreadLock")	{	
				msgsenderlogger.error("创建消息异常："+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber()+";开始恢复/start recover");
				reset();
					try {
						 msg = BasicInfo.producerSession.get(server).createTextMessage();
					} catch (JMSException e1) {
						msgsenderlogger.error("-19:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
						throw new CpdsMsgException("-19");
					}
				
			}
		}

		// A null text leaves the message body unset.
		if (text != null) {
			try {
				msg.setText(text);
			} catch (JMSException e1) {
				msgsenderlogger.error("-20:"+e1.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-20");
			}
		}
		
		 Set<String> names = map.keySet();

	            for (String name :names) {

	                try {
						msg.setStringProperty(name, map
								.get(name));
					} catch (JMSException e1) {
						msgsenderlogger.error("-21:"+e1.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
						throw new CpdsMsgException("-21");
					}

	            }

		// JMS_TIBCO_COMPRESS is the TIBCO EMS property that asks the server to compress this
		// message.
		if("1".equals(compress)){
			try {
				msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);

			} catch (JMSException e) {
				msgsenderlogger.error("-21:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-21");
			}
		}
		msgsenderlogger.debug("已创建消息："+msg);
		// When BasicInfo.coding is set, it applies that character encoding to the message, and a
		// failure becomes -30.
		if(BasicInfo.coding!=null&&!BasicInfo.coding.equals("")){try {
			Tibjms.setMessageEncoding(msg,BasicInfo.coding);
		} catch (JMSException e) {
			
			msgsenderlogger.error("编码异常/encoding excption："+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-30");
		}}
		
		return msg;
	}

	/**
	 * 消息发送
	 *
	 *
	 * @param msg
	 *            需发送的消息
	 * @return true 成功；false 失败
	 */
	public Boolean sendMessage(Message msg) throws CpdsMsgException{
		try {
			// CpdsMsgException is not a JMSException, so this error passes the catch below and
			// reaches the caller.
			if(msg==null){
				msgsenderlogger.error("-9");
				throw new CpdsMsgException("-9");
			}
			synchronized("senderThreadLock"){
			msgProducer.send(msg);}
		} catch (JMSException e) {
			// It makes one retry after recovery; a second failure returns false rather than
			// throwing, but a failure inside reset itself still throws.
			synchronized("senderThreadLock"){
			msgsenderlogger.error("发送消息异常："+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber()+";开始恢复/start recover");
			reset();
			try {
				msgProducer.send(msg);
			} catch (JMSException e1) {
				msgsenderlogger.error("-29:"+e1.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				return false;
			}}
		}

		msgsenderlogger.debug("消息发送完成/send finish:"+msg);
		
		try {
			// The provider assigns the message ID during send, so it is read only after a
			// successful send.
			msgsenderlogger.debug("消息/msg"+msg.getJMSMessageID());
		} catch (JMSException e) {
			msgsenderlogger.error("获取消息ID异常/get msgID excption："+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-31");
		}
		return true;
	}


}
