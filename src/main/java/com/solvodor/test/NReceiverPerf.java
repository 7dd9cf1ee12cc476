package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;

import javax.jms.Message;

public class NReceiverPerf implements Runnable{

	MsgReceiver mr1;

	public static void main(String[] args) throws InterruptedException, CpdsMsgException {

		NReceiverPerf rp = new NReceiverPerf();
		// All three threads below run this same instance, so they share one MsgReceiver and take
		// turns on it.
		rp.mr1 = new MsgReceiver("server1","dest2");
		for (int i = 0; i < 3; i++) {
			Thread t = new Thread(rp);
			t.start();
		}
	}

	@Override
	public void run() {
		Message msg = null;
		try {
			int i = 0;
			// Each thread stops after 99999999 receives, with a 1 s sleep after each one.
			while (true) {
				if(i>=99999999)
					break;
				synchronized (mr1) {
					msg = mr1.receiveMessage();
				}
				Thread.sleep(1000);
				i++;
			}
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
