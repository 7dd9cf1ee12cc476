/*
 * Load test in which five threads share one MsgSender on server1/dest2 and send without pause.
 * main fills the header map and the shared sender before starting the threads, so each run finds
 * both set. Each run then builds its own message from the map with a null body and sends it again
 * and again until a CpdsMsgException ends that thread.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgSender;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Message;

public class NSenderPerf implements Runnable {

	static Map<String,String> gdatamsg = new LinkedHashMap<String, String>();

	/**
	 * Starts at 1, so the five runs print dest1 to dest5 in the order the threads reach it; the
	 * resulting name is only printed.
	 */
	static AtomicInteger t = new AtomicInteger(1);

	static String s = null;

	static Message msg = null;

	MsgSender msgProvider;



	public static void main(String[] args) throws InterruptedException, CpdsMsgException {
		Map<String, String> datamsg1 = new LinkedHashMap<String, String>();
		datamsg1.put("Msg_type", "2");
		datamsg1.put("Com_flag", "2");
		datamsg1.put("Enc_flag", "3");
		datamsg1.put("Date", "4");
		datamsg1.put("Time", "5");
		datamsg1.put("Send_sys_code", null);
		datamsg1.put("Data_name", "7");
		datamsg1.put("resend_flag", "8");
		datamsg1.put("record_num", "9");
		datamsg1.put("record_len", "10");
		gdatamsg = datamsg1;





		StringBuffer sb = new StringBuffer();
		for(int i =0;i<1;i++){
			sb.append('a');
		}
			s = sb.toString();
			NSenderPerf sd	= new NSenderPerf();
			sd.msgProvider = new MsgSender("server1","dest2");
			msg=sd.msgProvider.createsetMessage(gdatamsg,s);

		for (int i = 0; i < 5; i++) {			
			Thread	t = new Thread(sd);
			t.start();

		}
	}

	@Override
	public void run() {
		// t is a static counter shared by every thread; each run reads and increments it in one step.
		String str = "dest"+String.valueOf(t.getAndIncrement());
		System.out.println(str);
		try {
			Message tempmsg = msgProvider.createsetMessage(gdatamsg, null);
			int i = 0;
			while (true) {
				msgProvider.sendMessage(tempmsg);
				i++;
			}

		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}
	}

}
