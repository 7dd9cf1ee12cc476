/*
 * Starts 60 threads on one shared ReceiverPerf. Each run opens its own MsgReceiver on
 * server1/dest2 and calls receiveMessage until its counter reaches 9999999, that is 9,999,999
 * calls, or until a CpdsMsgException ends it.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;

import javax.jms.Message;

public class ReceiverPerf implements Runnable{

	public static void main(String[] args) throws InterruptedException {

		ReceiverPerf rp = new ReceiverPerf();

		for (int i = 0; i < 60; i++) {
			Thread t = new Thread(rp);
			t.start();
		}
	}

	@Override
	public void run() {
		Message msg = null;
		MsgReceiver mr1;
		try {
			mr1 = new MsgReceiver("server1","dest2");
			int i = 0;
			while (true) {
				if(i>=9999999)
					break;
				msg = mr1.receiveMessage();
				i++;
			}
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}

	}

}
