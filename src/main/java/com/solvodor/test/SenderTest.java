/*
 * main builds a header map, makes a message on server1/dest1 with a fixed body, waits 3 s and
 * sends it once. send() follows the same path with the stored map and the body aaa, then waits 5
 * s. It calls sendMessage again with no pause each time it returns false, printing a line for each
 * failed try. A CpdsMsgException makes send() call itself, so the sender and the message are
 * rebuilt.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgSender;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

public class SenderTest {

	static Map<String,String> gdatamsg = new LinkedHashMap<String, String>();

	static int sendcount;

	static MsgSender ms1;

	static MsgSender ms2;
	static MsgSender ms3;
	static MsgSender ms4;
	static MsgSender ms5;

	static Message msg;



	public static void main(final String[] args) throws InterruptedException, JMSException {
		Map<String, String> datamsg1 = new LinkedHashMap<String, String>();
		datamsg1.put("Msg_type", "2");
		datamsg1.put("File_name", "ReceiveAgent.war");
		datamsg1.put("Send_sys_code", "12345678901");
		datamsg1.put("File_dir", "D:/");
		datamsg1.put("Veri_flag", "0");
		datamsg1.put("Veri_code", "");
		datamsg1.put("Com_flag", "2");
		datamsg1.put("Enc_flag", "3");
		datamsg1.put("Eftp_put", "1");
		datamsg1.put("Syn", "1");

		datamsg1.put("Date", "4");
		datamsg1.put("Time", "5");
		// Putting an existing key again into a LinkedHashMap keeps its place, third in order, but
		// replaces 12345678901 with null.
		datamsg1.put("Send_sys_code", null);
		datamsg1.put("Data_name", "7");
		datamsg1.put("Resend_flag", "8");
		datamsg1.put("Record_num", "9");
		datamsg1.put("Record_len", "10");
		gdatamsg = datamsg1;





		StringBuffer sb = new StringBuffer();
		for(int i =0;i<5;i++){
			sb.append('a');
		}
		sb.toString();
		try {
			ms1 = new MsgSender("server1","dest1") ;
			msg=ms1.createsetMessage(datamsg1, "saaaaaaaaaaaaaaaas");

			for (int i = 0; i < 1; i++) {
				Thread.sleep(3000);
					ms1.sendMessage(msg);
			}
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}

		System.out.println("begin");
	}
	void send() throws InterruptedException{
		try {
			ms1 = new MsgSender("server1","dest1") ;
			msg=ms1.createsetMessage(gdatamsg, "aaa");

		System.out.println("begin");
		Thread.sleep(5000);
			while(!ms1.sendMessage(msg)){
				System.out.println("又错了");
			}
		} catch (CpdsMsgException e) {
			// start over with a fresh sender
			this.send();
		}
	}
}
