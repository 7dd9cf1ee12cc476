/*
 * Polls three receivers on server1 (dest1 to dest3) for 20000 rounds with a 500 ms pause before
 * each, counting non-null messages. Afterwards it passes the last message from each receiver to
 * Util.acknowledge and prints the count.
 */
package com.solvodor.webtest;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;
import com.solvodor.cpdsmessage.Util;

import java.util.Date;

import javax.jms.Message;

public class Receiver3 {
	static int receivecount = 0;

	/**
	 * Only non-null results are counted, so empty polls add nothing.
	 */
	public static void count(Message arg) {
		if (arg != null) {
			receivecount++;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Message msg1 = null;
		Message msg2 = null;
		Message msg3 = null;
		MsgReceiver mr1 = null;
		MsgReceiver mr2 = null;
		MsgReceiver mr3 = null;

		try {
			System.out.println("begin" + new Date());
			mr1 = new MsgReceiver("server1", "dest1");
			mr2 = new MsgReceiver("server1", "dest2");
			mr3 = new MsgReceiver("server1", "dest3");
			for (int i = 0; i < 20000; i++) {
				// 20000 rounds of 500 ms add at least 10000 seconds of sleep to the run.
				Thread.sleep(500);
				msg1 = mr1.receiveMessage();

				count(msg1);
				msg2 = mr2.receiveMessage();
				count(msg2);
				msg3 = mr3.receiveMessage();
				count(msg3);
			}
			// Only the message from the final round is passed, and it is null when that round's
			// poll was empty.
			Util.acknowledge(msg1);
			Util.acknowledge(msg2);
			Util.acknowledge(msg3);
			System.out.println("end" + new Date());
			System.out.println(receivecount);
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}
	}
}
