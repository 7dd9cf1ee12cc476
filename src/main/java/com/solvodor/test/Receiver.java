/*
 * Makes up to two receive calls on server1/dest1. For each non-null message it prints the
 * library's default encoding and the message's encoding from Tibjms, turns the message into a
 * key/value map with Util.resolveMessage, acknowledges it and prints each pair; a null result is
 * printed as is. A CpdsMsgException stops the loop early, and the finish line is printed either
 * way.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;
import com.solvodor.cpdsmessage.Util;
import com.tibco.tibjms.Tibjms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

public class Receiver {
	static int receivecount=0;

	public static void main(final String[] args) throws InterruptedException, JMSException {
		Message msg1 = null;
		MsgReceiver mr1=null;
		try {
			mr1 = new MsgReceiver("server1","dest1");
			for (int i = 0; i < 2; i++) {
				// With i running 0 and 1, exactly two receives happen unless one throws.
				msg1=mr1.receiveMessage();
				if(msg1 != null){
					String en = Tibjms.getEncoding();
					String enm = Tibjms.getMessageEncoding(msg1);
					System.out.println("default encoding:"+en);
					System.out.println("msg encoding:"+enm);
					Map<String, String> m= Util.resolveMessage(msg1);
					Util.acknowledge(msg1);
					for(String key:m.keySet()){

System.out.print(key+":");						System.out.println(m.get(key));

					}
				}else{
					System.out.print(msg1);
				}
			}
		} catch (CpdsMsgException e) {
			// After a failure, waits 10 s and tries one more receive on the same receiver, made
			// again if its constructor failed; that message is neither printed nor acknowledged.
			e.printStackTrace();
				System.out.println("****************");
				Thread.sleep(10000);

				try {
					if(mr1 == null){
						mr1 = new MsgReceiver("server1","dest1");
					}
					msg1=mr1.receiveMessage();
				} catch (CpdsMsgException e1) {
					e1.printStackTrace();
				}

		}
	System.out.println("**********finish**********");
	}
}
