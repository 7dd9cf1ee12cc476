/*
 * Twenty threads run one shared TestSender, but each run opens its own MsgSender on server2/dest1.
 * Each run builds one message from the shared header map with body 1 and sends it 1000 times, so
 * 20,000 sends happen in all when nothing throws. main fills the map before starting any thread.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgSender;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSender implements Runnable {
	static final Logger Basiclogger = LoggerFactory.getLogger(TestSender.class);
	static Map<String,String> gdatamsg = new LinkedHashMap<String, String>();
	/**
	 * Starting at 1, the runs print dest1 through dest20 in the order they reach the counter.
	 */
	static AtomicInteger t = new AtomicInteger(1);

	public static void main(String[] args) throws InterruptedException {
		Map<String, String> datamsg1 = new LinkedHashMap<String, String>();
		datamsg1.put("Msg_type", "2");
		datamsg1.put("Com_flag", "2");
		datamsg1.put("Enc_flag", "3");
		datamsg1.put("Date", "4");
		datamsg1.put("Time", "5");
		datamsg1.put("Send_sys_code", null);
		datamsg1.put("Data_name", "7");
		datamsg1.put("Resend_flag", "8");
		datamsg1.put("Record_num", "9");
		datamsg1.put("Record_len", "10");
		gdatamsg = datamsg1;		
		Message msg = null;
		TestSender sd = new TestSender();

		for (int i = 0; i < 20; i++) {			
			// This local t hides the static counter only inside main.
			Thread t = new Thread(sd);
			t.start();

		}

	}

	@Override
	public void run() {
		// t is a static counter shared by every thread; each run reads and increments it in one step.
		String str = "dest"+String.valueOf(t.getAndIncrement());
		System.out.println(str);
		try {
			MsgSender ms = new MsgSender("server2","dest1");
			Message msg = ms.createsetMessage(gdatamsg,"1");
			for (int i = 0; i < 1000; i++) {				
				ms.sendMessage(msg);
			}
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		} 
	}
}
