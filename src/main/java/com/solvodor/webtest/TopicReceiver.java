/*
 * Polls thirty receivers, dest11 to dest20 on each of server1, server2 and server3, in repeated
 * sweeps until the receiver for server3 dest20 returns nothing. Results from ms31 (server1 dest11)
 * and ms59 (server3 dest19) are turned into string maps by Util.resolveMessage and printed as one
 * "key:value" line per entry. The other 27 results are dropped, and ms60's result decides whether
 * to stop. The static counter i counts sweeps and is printed after the try block, after an end
 * timestamp on normal exit.
 */
package com.solvodor.webtest;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;
import com.solvodor.cpdsmessage.Util;

import java.util.Date;
import java.util.Map;

import javax.jms.Message;

	public class TopicReceiver {
	        /**
	         * Static so the count reached before a CpdsMsgException can still be printed after the
	         * catch.
	         */
	        static  int i=0;
	        public static void main(String[] args) throws InterruptedException {
	            System.out.println((new Date()));
	            try {
	    
	            // Ten destinations per server in the order server1, server2, server3, so ms60 is
	            // server3 dest20.
	            MsgReceiver ms31 = new MsgReceiver("server1", "dest11");
	            MsgReceiver ms32 = new MsgReceiver("server1", "dest12");
	            MsgReceiver ms33 = new MsgReceiver("server1", "dest13");
	            MsgReceiver ms34 = new MsgReceiver("server1", "dest14");
	            MsgReceiver ms35 = new MsgReceiver("server1", "dest15");
	            MsgReceiver ms36 = new MsgReceiver("server1", "dest16");
	            MsgReceiver ms37 = new MsgReceiver("server1", "dest17");
	            MsgReceiver ms38 = new MsgReceiver("server1", "dest18");
	            MsgReceiver ms39 = new MsgReceiver("server1", "dest19");
	            MsgReceiver ms40 = new MsgReceiver("server1", "dest20");
	            MsgReceiver ms41 = new MsgReceiver("server2", "dest11");
	            MsgReceiver ms42 = new MsgReceiver("server2", "dest12");
	            MsgReceiver ms43 = new MsgReceiver("server2", "dest13");
	            MsgReceiver ms44 = new MsgReceiver("server2", "dest14");
	            MsgReceiver ms45 = new MsgReceiver("server2", "dest15");
	            MsgReceiver ms46 = new MsgReceiver("server2", "dest16");
	            MsgReceiver ms47 = new MsgReceiver("server2", "dest17");
	            MsgReceiver ms48 = new MsgReceiver("server2", "dest18");
	            MsgReceiver ms49 = new MsgReceiver("server2", "dest19");
	            MsgReceiver ms50 = new MsgReceiver("server2", "dest20");          
	            MsgReceiver ms51 = new MsgReceiver("server3", "dest11");
	            MsgReceiver ms52 = new MsgReceiver("server3", "dest12");
	            MsgReceiver ms53 = new MsgReceiver("server3", "dest13");
	            MsgReceiver ms54 = new MsgReceiver("server3", "dest14");
	            MsgReceiver ms55 = new MsgReceiver("server3", "dest15");
	            MsgReceiver ms56 = new MsgReceiver("server3", "dest16");
	            MsgReceiver ms57 = new MsgReceiver("server3", "dest17");
	            MsgReceiver ms58 = new MsgReceiver("server3", "dest18");
	            MsgReceiver ms59 = new MsgReceiver("server3", "dest19");
	            MsgReceiver ms60 = new MsgReceiver("server3", "dest20");
		
	            // Holds only ms60's result, for the loop test.
	            Message msg;
	          // keep polling every receiver until ms60 returns no message
	          do
	          {
	           Message msg4=ms31.receiveMessage();
	           // The null check skips resolving when the poll was empty.
	           if(msg4!=null){
	        	   Map<String ,String> msgg4 = Util.resolveMessage(msg4);
	        	   // Each key is looked up again in the map to print its value beside it.
	        	   for(String key:msgg4.keySet()){
	           	    System.out.print(key + ":");
	           	    System.out.println(msgg4.get(key));
	           		}
	           }
	           // These results are taken and dropped without being inspected.
	           ms32.receiveMessage();
	           ms33.receiveMessage();
	           ms34.receiveMessage();
	           ms35.receiveMessage();
	           ms36.receiveMessage();
	           ms37.receiveMessage();
	           ms38.receiveMessage();
	           ms39.receiveMessage();
	           ms40.receiveMessage();
	           ms41.receiveMessage();
	           ms42.receiveMessage();
	           ms43.receiveMessage();
	           ms44.receiveMessage();
	           ms45.receiveMessage();
	           ms46.receiveMessage();
	           ms47.receiveMessage();
	           ms48.receiveMessage();
	           ms49.receiveMessage();
	           ms50.receiveMessage();
	           ms51.receiveMessage();
	           ms52.receiveMessage();
	           ms53.receiveMessage();
	           ms54.receiveMessage();
	           ms55.receiveMessage();
	           ms56.receiveMessage();
	           ms57.receiveMessage();
	           ms58.receiveMessage();
	           // Same resolve-and-print path as ms31, applied to server3 dest19.
	           Message msg59 = ms59.receiveMessage();
	           if(msg59!=null){
	        	   Map<String, String> msgg59 = Util.resolveMessage(msg59);
	        	   for(String key:msgg59.keySet()){
		           	    System.out.print(key + ":");
		           	    System.out.println(msgg59.get(key));
		           		}
	           }
	           // Polled last, so the stop test reflects server3 dest20 at the end of each sweep.
	           msg = ms60.receiveMessage();
	           // Counted even for the sweep where ms60 is empty: one message on ms60 gives two
	           // sweeps and i = 2.
	           i++;
	          }
	          while(msg!=null);
	         
	          System.out.println((new Date()));
	          
	          
	              } catch (CpdsMsgException e) {
	                   e.printStackTrace();
	              }
	              // Printed whether the loop ended normally or by exception.
	              System.out.println(i);
	            }


	}
