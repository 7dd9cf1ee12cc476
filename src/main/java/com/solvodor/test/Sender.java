/*
 * Builds a two-field header map, makes one message on server1/dest4 from it and a short body, and
 * sends it once; the loop bound of 1 gives a single send. Any CpdsMsgException from building or
 * sending is printed and ends main without a retry.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgSender;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

public class Sender {

	static Map<String,String> gdatamsg = new LinkedHashMap<String, String>();

	static int sendcount;

	static MsgSender ms1;

	static MsgSender ms2;

	static Message msg1;

	public static void main(final String[] args) throws InterruptedException, JMSException {
		Map<String, String> datamsg1 = new LinkedHashMap<String, String>();
		datamsg1.put("Msg_type", "1");
		datamsg1.put("Com_flag", "发送的流水不在规定的时间范围内");

		try {
			ms1 = new MsgSender("server1","dest4") ;
			msg1=ms1.createsetMessage(datamsg1, "繁琐的");

			for (int i = 0; i < 1; i++) {
					ms1.sendMessage(msg1);
			}
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}
	}
}
