/*
 * Polls thirty receivers, dest1 to dest10 on each of server1, server2 and server3, in repeated
 * sweeps until the receiver for server3 dest10 returns nothing. Each sweep calls receiveMessage
 * once per receiver, keeps only ms30's result for the stop test and increments the static counter
 * i. Start and end timestamps bracket the run. The count is printed once, after the try block,
 * whether the loop finished or a CpdsMsgException cut it short.
 */
package com.solvodor.webtest;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;

import java.util.Date;

import javax.jms.Message;

public class QueueReceiver {
        /**
         * Static so its value outlives the try block and is printed even after an exception.
         */
        static  int i=0;
        public static void main(String[] args) throws InterruptedException {
            System.out.println((new Date()));
            try {
    
            // Ten destinations per server, built in the order server1, server2, server3, so ms30
            // is server3 dest10.
            MsgReceiver ms1  = new MsgReceiver("server1", "dest1");
            MsgReceiver ms2  = new MsgReceiver("server1", "dest2");
            MsgReceiver ms3  = new MsgReceiver("server1", "dest3");
            MsgReceiver ms4  = new MsgReceiver("server1", "dest4");
            MsgReceiver ms5  = new MsgReceiver("server1", "dest5");
            MsgReceiver ms6  = new MsgReceiver("server1", "dest6");
            MsgReceiver ms7  = new MsgReceiver("server1", "dest7");
            MsgReceiver ms8  = new MsgReceiver("server1", "dest8");
            MsgReceiver ms9  = new MsgReceiver("server1", "dest9");
            MsgReceiver ms10 = new MsgReceiver("server1", "dest10");
            MsgReceiver ms11 = new MsgReceiver("server2", "dest1");
            MsgReceiver ms12 = new MsgReceiver("server2", "dest2");
            MsgReceiver ms13 = new MsgReceiver("server2", "dest3");
            MsgReceiver ms14 = new MsgReceiver("server2", "dest4");
            MsgReceiver ms15 = new MsgReceiver("server2", "dest5");
            MsgReceiver ms16 = new MsgReceiver("server2", "dest6");
            MsgReceiver ms17 = new MsgReceiver("server2", "dest7");
            MsgReceiver ms18 = new MsgReceiver("server2", "dest8");
            MsgReceiver ms19 = new MsgReceiver("server2", "dest9");
            MsgReceiver ms20 = new MsgReceiver("server2", "dest10");          
            MsgReceiver ms21 = new MsgReceiver("server3", "dest1");
            MsgReceiver ms22 = new MsgReceiver("server3", "dest2");
            MsgReceiver ms23 = new MsgReceiver("server3", "dest3");
            MsgReceiver ms24 = new MsgReceiver("server3", "dest4");
            MsgReceiver ms25 = new MsgReceiver("server3", "dest5");
            MsgReceiver ms26 = new MsgReceiver("server3", "dest6");
            MsgReceiver ms27 = new MsgReceiver("server3", "dest7");
            MsgReceiver ms28 = new MsgReceiver("server3", "dest8");
            MsgReceiver ms29 = new MsgReceiver("server3", "dest9");
            MsgReceiver ms30 = new MsgReceiver("server3", "dest10");
           

            // Receives only ms30's result; the other 29 results are dropped.
            Message msg;
          // keep polling every receiver until ms30 returns no message
          do
          {
        	  // These calls only take messages off their destinations, and what they return plays
        	  // no part in the stop test.
        	  ms1.receiveMessage();
           ms2.receiveMessage();
           ms3.receiveMessage();
           ms4.receiveMessage();
           ms5.receiveMessage();
           ms6.receiveMessage();
           ms7.receiveMessage();
           ms8.receiveMessage();
           ms9.receiveMessage();
           ms10.receiveMessage();
           ms11.receiveMessage();
           ms12.receiveMessage();
           ms13.receiveMessage();
           ms14.receiveMessage();
           ms15.receiveMessage();
           ms16.receiveMessage();
           ms17.receiveMessage();
           ms18.receiveMessage();
           ms19.receiveMessage();
           ms20.receiveMessage();
           ms21.receiveMessage();
           ms22.receiveMessage();
           ms23.receiveMessage();
           ms24.receiveMessage();
           ms25.receiveMessage();
           ms26.receiveMessage();
           ms27.receiveMessage();
           ms28.receiveMessage();
           ms29.receiveMessage();
          
           // Taken last in each sweep, so the loop goes on as long as server3 dest10 still has a
           // message at the end of the sweep.
           msg = ms30.receiveMessage();
           // The final sweep that finds ms30 empty is still counted: two messages on ms30 give
           // three sweeps and i = 3.
           i++;
          }
          while(msg!=null);
          // The end timestamp is skipped when an exception leaves the try block.
          System.out.println((new Date()));
              } catch (CpdsMsgException e) {
                   e.printStackTrace();
              }
              System.out.println(i);
            }

        

       
}
