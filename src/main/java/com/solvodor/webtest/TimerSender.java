/*
 * Builds one message from a ten-entry header map and a 204000-character body, then sends that same
 * message object through twenty senders covering dest11 to dest20 on server2 and server3. Start
 * and end timestamps bracket the sends, followed by the value of sendcount.
 */
package com.solvodor.webtest;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgSender;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Message;

public class TimerSender {
	static Map<String, String> gdatamsg = new LinkedHashMap<String, String>();
	static long testtime;
	static Message msg;
	static int t = 1;
	/**
	 * Starts at 1, so a printed 1 appears both after the single loop pass and when an exception
	 * stops the sends before the assignment.
	 */
	static int sendcount = 1;

	public static void main(String[] args) throws InterruptedException {
		Map<String, String> datamsg1 = new LinkedHashMap<String, String>();

		// LinkedHashMap keeps insertion order, so the header entries iterate in the order they are
		// put here; it also accepts the null value stored for Send_sys_code.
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
		StringBuffer sb = new StringBuffer();
		// A body of 204000 'a' characters, built once and reused for every send.
		for (int i = 0; i < 204000; i++) {
			sb.append('a');
		}
		String ss = sb.toString();

		System.out.println(new Date());
		testtime = System.currentTimeMillis() + 300000;
		try {
			MsgSender ms41 = new MsgSender("server2", "dest11");
			MsgSender ms42 = new MsgSender("server2", "dest12");
			MsgSender ms43 = new MsgSender("server2", "dest13");
			MsgSender ms44 = new MsgSender("server2", "dest14");
			MsgSender ms45 = new MsgSender("server2", "dest15");
			MsgSender ms46 = new MsgSender("server2", "dest16");
			MsgSender ms47 = new MsgSender("server2", "dest17");
			MsgSender ms48 = new MsgSender("server2", "dest18");
			MsgSender ms49 = new MsgSender("server2", "dest19");
			MsgSender ms50 = new MsgSender("server2", "dest20");
			MsgSender ms51 = new MsgSender("server3", "dest11");
			MsgSender ms52 = new MsgSender("server3", "dest12");
			MsgSender ms53 = new MsgSender("server3", "dest13");
			MsgSender ms54 = new MsgSender("server3", "dest14");
			MsgSender ms55 = new MsgSender("server3", "dest15");
			MsgSender ms56 = new MsgSender("server3", "dest16");
			MsgSender ms57 = new MsgSender("server3", "dest17");
			MsgSender ms58 = new MsgSender("server3", "dest18");
			MsgSender ms59 = new MsgSender("server3", "dest19");
			MsgSender ms60 = new MsgSender("server3", "dest20");
			// One Message is created and reused, so every send carries the same content.
			msg = ms41.createsetMessage(datamsg1, ss);
			// Runs exactly once, with i = 1.
			for (int i = 1; i < 2; i++) {
				ms41.sendMessage(msg);
				ms42.sendMessage(msg);
				ms43.sendMessage(msg);
				ms44.sendMessage(msg);
				ms45.sendMessage(msg);
				ms46.sendMessage(msg);
				ms47.sendMessage(msg);
				ms48.sendMessage(msg);
				ms49.sendMessage(msg);
				// ms41 to ms49 are called a second time from here, so in the pass each of them
				// sends twice and ms50 to ms60 send once: 9 × 2 + 11 = 29 sends.
				ms41.sendMessage(msg);
				ms42.sendMessage(msg);

				ms43.sendMessage(msg);
				ms44.sendMessage(msg);
				ms45.sendMessage(msg);
				ms46.sendMessage(msg);
				ms47.sendMessage(msg);
				ms48.sendMessage(msg);
				ms49.sendMessage(msg);
				ms50.sendMessage(msg);
				ms51.sendMessage(msg);
				ms52.sendMessage(msg);

				ms53.sendMessage(msg);
				ms54.sendMessage(msg);
				ms55.sendMessage(msg);
				ms56.sendMessage(msg);
				ms57.sendMessage(msg);
				ms58.sendMessage(msg);
				ms59.sendMessage(msg);
				ms60.sendMessage(msg);

				sendcount = i;
			}
			
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}

		System.out.println(new Date());

		System.out.println(sendcount);
	}

}
