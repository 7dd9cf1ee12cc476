/*
 * Polls sixty receivers across three servers in repeated sweeps until one chosen receiver comes
 * back empty, then reports how many sweeps ran. The receivers cover dest1 to dest20 on each of
 * server1, server2 and server3, and all are built before the first sweep. Each sweep calls
 * receiveMessage once on every receiver and drops every result except the one from ms30 (server3,
 * dest10), which alone decides whether another sweep starts. The static counter i goes up once per
 * sweep and is printed between a start and an end timestamp. A CpdsMsgException anywhere in the
 * try block ends the run with a stack trace.
 */
package com.solvodor.webtest;

import com.solvodor.cpdsmessage.CpdsMsgException;
import com.solvodor.cpdsmessage.MsgReceiver;

import java.util.Date;

import javax.jms.Message;

public class AllReceiver {
        /**
         * Sweep counter, kept as a static field so the value reached before an exception can still
         * be printed after the catch block.
         */
        static  int i=0;
        public static void main(String[] args) throws InterruptedException {
            // Start timestamp; with the one printed after the loop, it brackets both receiver
            // construction and all sweeps.
            System.out.println((new Date()));
            try {
    
            // First block is dest1 to dest10 on server1; ms11 to ms20 and ms21 to ms30 repeat the
            // same ten destinations on server2 and server3.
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
            
            // Second block is dest11 to dest20, again ten per server in the order server1,
            // server2, server3.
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
            
                     // Holds only the result from ms30, so messages arriving on the other 59
                     // destinations have no effect on when the loop stops.
                     Message msg;
          // keep polling every receiver until ms30 returns no message
          do
          {
        	  // Each call here takes one message off its destination, and the returned value is
        	  // ignored.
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
          
           // ms30 is absent from this run of calls because it is polled once, last, where its
           // result is kept.
           ms31.receiveMessage();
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
           ms59.receiveMessage();
           ms60.receiveMessage();
           // Because ms30 is polled after the other 59, the stop check sees server3 dest10 only at
           // the end of each sweep.
           msg = ms30.receiveMessage();
           // The sweep is counted even when ms30 returned null: if ms30 yields three messages and
           // then null, the loop makes four sweeps and i ends at 4.
           i++;
          }
          while(msg!=null);
          // On normal exit the count is printed here and again after the catch block, so it
          // appears twice.
          System.out.println(i);
          System.out.println((new Date()));
              } catch (CpdsMsgException e) {
                   // The exception may come from a constructor or from any receive, and the sweeps
                   // done so far stay counted in i.
                   e.printStackTrace();
              }
              // Runs whether or not an exception occurred and prints the sweep count reached.
              System.out.println(i);
            }

        

       
}
