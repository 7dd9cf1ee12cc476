/*
 * Reads from server1 dest3 through a MsgReceiverDur and prints five receives. After a 60 second
 * pause it opens a second MsgReceiverDur on the same destination, prints the last message again
 * and then pauses a final 90 seconds.
 */
package com.solvodor.webtest;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;
import com.solvodor.cpdsmessage.MsgReceiverDur;
import com.solvodor.cpdsmessage.MsgSender;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

public class Sender {
    static Map<String, String> gdatamsg = new LinkedHashMap<String, String>(); 
	static int sendcount;
	static MsgSender ms1,ms2;
	static Message msg;
	static MsgReceiver mr;
	
	public static void main(String[] args) throws InterruptedException, JMSException{
		 Map<String, String> datamsg1=new LinkedHashMap<String, String>();
         
         datamsg1.put("Msg_type"                    , "1");    
         datamsg1.put("Com_flag"                    , "2");
         datamsg1.put("Respond_code"                     , "000");    
         datamsg1.put("Recv_sys_code"                    , "0000002");    
     try {
        // This local ms1 shadows the static MsgSender field of the same name.
        MsgReceiverDur ms1 = new MsgReceiverDur("server1", "dest3");
        for (int i = 0; i < 5; i++) {
        	msg = ms1.receiveMessage();
        	
        	System.out.println(msg);
        }
        
        System.out.println("hint1");
        Thread.sleep(60000);
       
        ms1  = new MsgReceiverDur("server1", "dest3");
        // msg still holds the fifth receive result, since nothing is received through the new
        // receiver.
        System.out.println(msg);
        
        Thread.sleep(90000);
        
     } catch (CpdsMsgException e) {
          e.printStackTrace();
     }
        
      
	}
	
}
