/*
 * Builds an ordered map of ten header fields and makes one message on server1/dest1 from it with a
 * five-character body. It then sends the message, pausing 200 ms between attempts while
 * sendMessage returns false. Each CpdsMsgException is printed, and the run moves on to the next
 * step.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgSender;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

public class CopyOfSenderTest1 {

	static Map<String,String> gdatamsg = new LinkedHashMap<String, String>();

	static int sendcount;

	static MsgSender ms1;



	static Message msg;

	public static void main(final String[] args) throws InterruptedException, JMSException {
		Map<String, String> datamsg1 = new LinkedHashMap<String, String>();
		datamsg1.put("Msg_type", "2");
		datamsg1.put("Com_flag", "2");
		datamsg1.put("Enc_flag", "3");
		datamsg1.put("Date", "4");
		datamsg1.put("Time", "5");
		// LinkedHashMap allows a null value, so Send_sys_code stays in the map as its sixth key.
		datamsg1.put("Send_sys_code", null);
		datamsg1.put("Data_name", "7");
		datamsg1.put("Resend_flag", "8");
		datamsg1.put("Record_num", "9");
		datamsg1.put("Record_len", "10");
		gdatamsg = datamsg1;

		try {
			ms1 = new MsgSender("server1","dest1") ;
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}


		StringBuffer sb = new StringBuffer();
		// Five appends give the body "aaaaa".
		for(int i=0 ;i<5;i++){
			sb.append('a');
		}
		String ss=sb.toString();
		try {
			msg=ms1.createsetMessage(datamsg1, ss);
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}
		try {
			// retry until the message is accepted
			while(!ms1.sendMessage(msg)){
				Thread.sleep(200);
			}

		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}

		System.out.println("ss");
	}

}
