/*
 * Receives from dest4 on server1 through a MsgReceiverDur without end, printing every result, null
 * included, and passing only non-null messages to Util.acknowledge. The loop is left only when a
 * CpdsMsgException is thrown, after which two status lines are printed.
 */
package com.solvodor.test;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiverDur;
import com.solvodor.cpdsmessage.Util;

import javax.jms.Message;

public class DurReceiver {

	public static void main(String[] args) {

		Message msg1=null;
		MsgReceiverDur mr1 = null;
		try {
			mr1 = new MsgReceiverDur("server1","dest4");
			while(true){
				msg1=mr1.receiveMessage();
				System.out.println(msg1);
				if(msg1!=null){
					Util.acknowledge(msg1);
				}

			}
		} catch (CpdsMsgException e) {
			e.printStackTrace();
			System.out.println("接受失败。。。。。");
			System.out.println("连接已断开。。。。");
		}


	}

}
