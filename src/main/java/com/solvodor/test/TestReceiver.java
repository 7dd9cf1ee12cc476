/*
 * Receives from server1/dest1 in an endless loop, passing each non-null message to
 * Util.acknowledge and then printing every result. A CpdsMsgException prints its trace and ends
 * main.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;
import com.solvodor.cpdsmessage.Util;

import javax.jms.Message;

public class TestReceiver {
	public static void main(final String[] args) {

		MsgReceiver md1 = null;
		Message msg1 = null;
		try {
			md1 = new MsgReceiver("server1","dest1");
			for(;;){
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
