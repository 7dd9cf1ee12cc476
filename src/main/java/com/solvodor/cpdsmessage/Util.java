/*
 * Gives static JMS helpers: mapping a destination name to a queue or topic, flattening a received
 * message into a string map, and acknowledging a message. Each JMS failure is logged and rethrown
 * as CpdsMsgException with a numeric code.
 */
package com.solvodor.cpdsmessage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
	
	static final Logger utillogger=LoggerFactory.getLogger(Util.class);
	
	
	/**
	 * The first character decides the type, and the full name, prefix included, is the destination
	 * name: "QA" gives queue "QA" and "TB" gives topic "TB".
	 */
	static Destination getDestination(String queueName,Session ses) throws CpdsMsgException{
		Destination destination;
		String destType="";
		// The check is case-sensitive, so a lowercase prefix or an empty name reaches the -1
		// branch.
		if (queueName.startsWith("Q"))
			destType = "queue";
		else if (queueName.startsWith("T"))
			destType = "topic";
		
		if (destType.trim().equals("topic"))
			try {
				destination=ses.createTopic(queueName);
			} catch (JMSException e) {
				utillogger.error("8:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-8");
			}
		else if (destType.trim().equals("queue"))
			try {
				destination=ses.createQueue(queueName);
			} catch (JMSException e) {
				utillogger.error("-7:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-7");
			}
		else
			{utillogger.error("-1");
			throw new CpdsMsgException("-1");}
		
		return destination;
		
	}
	
	/**
	 * 消息解析
	 *
	 *
	 * @param msg
	 *            待解析的消息对象
	 * @return Map对象，属性及消息体作为key/value存入
	 */

	public static Map<String, String> resolveMessage(Message msg) throws CpdsMsgException {

		Map<String, String> map = new HashMap<String, String>();
		String data = null;
		if (msg == null)
			{utillogger.error("-28");
			throw new CpdsMsgException("-28");}
		// Only a TextMessage contributes a body; for other message types the map holds properties
		// alone.
		if (TextMessage.class.isInstance(msg)) {
			try {
				data = ((TextMessage) msg).getText();
			} catch (JMSException e1) {
				e1.printStackTrace();
				utillogger.error("-22:"+e1.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
				throw new CpdsMsgException("-22");
			}
		}
			if (data != null) {
				// Properties are added afterwards, so a property named "datafield" overwrites the
				// body entry.
				map.put("datafield", data);
			}
		
		try {
			Enumeration<String> e = msg.getPropertyNames();
			while (e.hasMoreElements()) {
				String s = e.nextElement();
					try {
						// getStringProperty converts non-string property values to their string
						// form, as JMS defines.
						map.put(s, msg.getStringProperty(s));
					} catch (JMSException e1) {
						utillogger.error("-23:"+e1.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
						throw new CpdsMsgException("-23");
					}
		}
		} catch (JMSException e) {
			utillogger.error("-24:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
			throw new CpdsMsgException("-24");
		}
		return map;
	}
	
	public static void acknowledge(Message msg) throws CpdsMsgException{
		try {
			// On a client-acknowledge session this acknowledges every message the session has
			// consumed so far, not only msg.
			msg.acknowledge();
		} catch (JMSException e) {
			
		utillogger.error("-25:"+e.getMessage()+";line:"+(new Exception()).getStackTrace()[0].getLineNumber());
		throw new CpdsMsgException("-25");
		}
	}
}
