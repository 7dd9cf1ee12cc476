/*
 * Loops forever on a MsgReceiverDur for server1/dest4, acknowledging each non-null message through
 * Util before printing the result, null included. Only a CpdsMsgException ends the loop, and its
 * trace is printed.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiverDur;
import com.solvodor.cpdsmessage.Util;

import javax.jms.Message;

public class TestDurReceiver {
	static int receivecount=0;

	public static void main(final String[] args) throws InterruptedException {
		Message msg1 = null;

		try {
			MsgReceiverDur md1 = new MsgReceiverDur("server1","dest4");
			while(true){
				msg1=md1.receiveMessage();
				if(msg1 != null){
					Util.acknowledge(msg1);
				}
				System.out.println(msg1);
			}
		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}

	}
}
