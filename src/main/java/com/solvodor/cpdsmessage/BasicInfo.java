package com.solvodor.cpdsmessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds configuration and shared JMS state for the whole package; everything is loaded once in the
 * static initializer when the class is first touched.
 */
public class BasicInfo {
	/**
	 * 编码/encoding
	 **/
	static String coding = null;

	/**
	 * 基础Logger对象/logger object
	 **/
	final static Logger Basiclogger = LoggerFactory
			.getLogger(BasicInfo.class);
	/**
	 * 配置文件/property file
	 **/
	static Properties pro = new Properties();

	/**
	 * connection factory and connection and flag
	 * {@code key:"server.send"+flag or server+".recv"+flag,value:Object[]{factory,conn,flag}} 
	 **/
	static Map<String, Object[]> tibFactory = new Hashtable<String, Object[]>();
	/**
	 * Nothing in these files reads or writes this map; MsgReceiver keys its receive connections in
	 * tibFactory instead.
	 */
	static Map<String, Object[]> tibFactory1 = new Hashtable<String, Object[]>();

	/**
	 * binded server & sender session/receiver session
	 * {@code key:"server.send"+flag or server+".recv"+flag,value:Session} 
	 **/
	static Map<String, Object> tibFactoryrecv = new Hashtable<String, Object>();

	
	
	static Map<String, Session> producerSession = new Hashtable<String, Session>();

	
	static {
		Basiclogger.info("version:cpds_java_jdk1.6_ems_v2.5.5");

		try (InputStream in = BasicInfo.class
				.getResourceAsStream("/cpdsmsgj.properties")) {
			// If the resource is missing, getResourceAsStream returns null and load throws a
			// NullPointerException, which is not caught by the IOException handler below.
			pro.load(in);

			// Stays null when no "code" key exists; MsgReceiver then leaves message encoding
			// unchanged.
			coding = pro.getProperty("code");
			/**
			 * print parameter
			 */
			StringBuffer allprop = new StringBuffer();
			// Every key and value goes to the debug log, with the password values masked.
			Enumeration<String> e = (Enumeration<String>) pro.propertyNames();
			String s;
			while (e.hasMoreElements()) {
				s = e.nextElement();
				allprop.append(s + ":" + (s.endsWith(".password") ? "******" : pro.getProperty(s)) + ";");
			}
			Basiclogger.debug("配置文件内容：" + allprop);

		} catch (IOException e) {
			Basiclogger.error("IO异常");
			e.printStackTrace();
		}

		
	}

	/**
	 * Receive connections are only dropped from the map here, not closed; closeReceiver must run
	 * first if they should actually shut down.
	 */
	static void reset() {
		tibFactory.clear();
		producerSession.clear();
	}
}
