/*
 * Exercises the messaging library end to end against an embedded ActiveMQ broker, which
 * Tibemsd.start brings up on configured URLs before each test and which is stopped after. Tests
 * build senders and receivers by server and destination key, send maps of header fields plus a
 * body, and read them back through Util.resolveMessage. Several tests edit the shared static
 * BasicInfo.pro settings or BasicInfo.coding and restore them in finally blocks, so later tests
 * see the original configuration. Failures are checked by the message text of CpdsMsgException,
 * which carries a negative code.
 */
package com.solvodor.cpdsmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tibemsd.Tibemsd;

/**
 * The library's jobs as the drivers use them, against the stand-in server on the settings' ports.
 * Each test gets a fresh server, and BasicInfo forgets the connections of the one before.
 */
public class CpdsMessageTest {

	/**
	 * Reassigned by tests that restart the broker, so stopServer always stops the most recent one.
	 */
	private BrokerService server;

	@Before
	public void startServer() throws Exception {
		BasicInfo.reset();
		// The broker listens on the URL held under server1.recv0.
		server = Tibemsd.start(BasicInfo.pro.getProperty("server1.recv0"));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// Waiting for a full stop frees the port before the next test starts a broker on it.
		server.waitUntilStopped();
	}

	/**
	 * Builds the two header fields every test message carries; callers may add more keys to the
	 * returned mutable map.
	 */
	private static Map<String, String> fields(String msgType, String comFlag) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Msg_type", msgType);
		map.put("Com_flag", comFlag);
		return map;
	}

	/** Sends a message that SELECTOR leaves out, then one that it matches. */
	private static void sendOtherThenMatching(String dest) throws CpdsMsgException {
		MsgSender sender = new MsgSender("server1", dest);
		sender.sendMessage(sender.createsetMessage(fields("0", "a"), "other"));
		sender.sendMessage(sender.createsetMessage(fields("1", "b"), "matching"));
	}

	/**
	 * Matches fields("1", "b") but not fields("0", "a"), so a receiver using it skips the first
	 * message of sendOtherThenMatching.
	 */
	private static final String SELECTOR = "Msg_type = '1'";

	@Test
	public void sendsAndReceivesOnAQueue() throws Exception {
		MsgSender sender = new MsgSender("server1", "dest1");
		Map<String, String> map = fields("2", "发送的流水");
		// A null field value must survive the round trip as a present key with a null value, as
		// the later asserts check.
		map.put("Send_sys_code", null);
		assertTrue(sender.sendMessage(sender.createsetMessage(map, "saaaas")));

		MsgReceiver receiver = new MsgReceiver("server1", "dest1");
		Message msg = receiver.receiveMessage();
		Map<String, String> got = Util.resolveMessage(msg);
		assertEquals("saaaas", got.get("datafield"));
		assertEquals("2", got.get("Msg_type"));
		assertEquals("发送的流水", got.get("Com_flag"));
		assertTrue(got.containsKey("Send_sys_code"));
		assertNull(got.get("Send_sys_code"));
		Util.acknowledge(msg);
		// an unacknowledged message would come back once the empty receive reopens the session
		assertNull(receiver.receiveMessage());
	}

	@Test
	public void receivesOnlyWhatTheSelectorMatches() throws Exception {
		// Selectors are read per server and destination key, and the key is removed afterwards
		// because BasicInfo.pro is shared by all tests.
		BasicInfo.pro.setProperty("server1.dest2.selector", SELECTOR);
		try {
			MsgReceiver receiver = new MsgReceiver("server1", "dest2");
			sendOtherThenMatching("dest2");
			assertEquals("matching", Util.resolveMessage(receiver.receiveMessage()).get("datafield"));
		} finally {
			BasicInfo.pro.remove("server1.dest2.selector");
		}
	}

	@Test
	public void durableReceiverGetsTopicMessagesAfterAnEmptyReceive() throws Exception {
		MsgReceiverDur receiver = new MsgReceiverDur("server1", "dest4");
		// The first receive returns null since nothing was sent yet; the same receiver must still
		// get the topic message sent afterwards.
		assertNull(receiver.receiveMessage());
		MsgSender sender = new MsgSender("server1", "dest4");
		sender.sendMessage(sender.createsetMessage(fields("1", "发送的流水不在规定的时间范围内"), "繁琐的"));
		Map<String, String> got = Util.resolveMessage(receiver.receiveMessage());
		assertEquals("繁琐的", got.get("datafield"));
		assertEquals("发送的流水不在规定的时间范围内", got.get("Com_flag"));

		BasicInfo.pro.setProperty("server1.dest3.selector", SELECTOR);
		try {
			MsgReceiverDur filtered = new MsgReceiverDur("server1", "dest3");
			sendOtherThenMatching("dest3");
			assertEquals("matching", Util.resolveMessage(filtered.receiveMessage()).get("datafield"));
		} finally {
			BasicInfo.pro.remove("server1.dest3.selector");
		}
	}

	@Test(timeout = 30000)
	public void receiverFailsOverToTheBackupServer() throws Exception {
		String primary = BasicInfo.pro.getProperty("server1");
		String backup = BasicInfo.pro.getProperty("server1.recv1");
		// The primary broker is stopped and a broker is started on the backup URL, with server1
		// pointed there until the finally restores it.
		stopServer();
		server = Tibemsd.start(backup);
		BasicInfo.pro.setProperty("server1", backup);
		try {
			MsgReceiver receiver = new MsgReceiver("server1", "dest5");
			MsgSender sender = new MsgSender("server1", "dest5");
			sender.sendMessage(sender.createsetMessage(fields("2", "c"), "via backup"));
			assertEquals("via backup", Util.resolveMessage(receiver.receiveMessage()).get("datafield"));
		} finally {
			BasicInfo.pro.setProperty("server1", primary);
		}
	}

	@Test
	public void senderRecoversWhenTheServerComesBack() throws Exception {
		MsgSender sender = new MsgSender("server1", "dest6");
		Message first = sender.createsetMessage(fields("2", "d"), "before");
		Message second = sender.createsetMessage(fields("2", "d"), "after");
		assertTrue(sender.sendMessage(first));
		stopServer();
		server = Tibemsd.start(BasicInfo.pro.getProperty("server1"));
		// A half-second pause sits between the restart and the second send, which must still
		// report success.
		Thread.sleep(500);
		assertTrue(sender.sendMessage(second));
		MsgReceiver receiver = new MsgReceiver("server1", "dest6");
		assertEquals("after", Util.resolveMessage(receiver.receiveMessage()).get("datafield"));
	}

	@Test(timeout = 30000)
	public void driverProgramsSendAndPrintTheFields() throws Exception {
		// Sending runs with normal output; only the receiver driver's printing is captured.
		com.solvodor.test.SenderTest.main(new String[0]);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush and UTF-8 match the charset used to decode the buffer afterwards.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			com.solvodor.test.Receiver.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String out = printed.toString("UTF-8");
		assertTrue(out, out.contains("datafield:saaaaaaaaaaaaaaaas\n"));
		assertTrue(out, out.contains("Msg_type:2\n"));
		assertTrue(out, out.contains("File_name:ReceiveAgent.war\n"));
		assertTrue(out, out.contains("msg encoding:UTF-8\n"));
		assertTrue(out, out.contains("**********finish**********"));

		// with both servers down, the receiver's constructor fails and the driver tries it again
		stopServer();
		// The same buffer is reused, so endsWith checks the tail of the second run's output.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			com.solvodor.test.Receiver.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString("UTF-8").endsWith("**********finish**********\n"));
	}

	@Test
	public void debugLogShowsTheSettingsWithoutPasswords() throws Exception {
		// A separate JVM with the same classpath and debug logging runs the sender driver, with
		// its stderr merged into the read stream.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dorg.slf4j.simpleLogger.defaultLogLevel=debug", "-cp", System.getProperty("java.class.path"),
				"com.solvodor.test.SenderTest").redirectErrorStream(true).start();
		String out = new String(run.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, run.waitFor());
		// The username setting must appear in the debug output while no password value does.
		assertTrue(out, out.contains("server1.username:admin;"));
		assertFalse(out, out.contains("password:admin"));
	}

	@Test(timeout = 20000)
	public void receiversReportBothServersDown() throws Exception {
		// Both receivers are created while the broker is up; after it stops, receiving and
		// constructing new receivers must each fail with -16.
		MsgReceiver receiver = new MsgReceiver("server1", "dest8");
		MsgReceiverDur durable = new MsgReceiverDur("server1", "dest3");
		stopServer();
		assertCode("-16", receiver::receiveMessage);
		assertCode("-16", durable::receiveMessage);
		assertCode("-16", () -> new MsgReceiver("server1", "dest9"));
		assertCode("-16", () -> new MsgReceiverDur("server1", "dest4"));
	}

	/**
	 * Passes only when the call throws CpdsMsgException whose message equals the code; the
	 * AssertionError from fail is not caught here.
	 */
	private static void assertCode(String code, ThrowingCall call) {
		try {
			call.run();
			fail("expected " + code);
		} catch (CpdsMsgException e) {
			assertEquals(code, e.getMessage());
		}
	}

	/**
	 * Lets lambdas and method references that throw the checked CpdsMsgException be passed to
	 * assertCode.
	 */
	private interface ThrowingCall {
		void run() throws CpdsMsgException;
	}

	@Test
	public void errorCodes() throws Exception {
		// dest99 has no setting, giving -3.
		assertCode("-3", () -> new MsgSender("server1", "dest99"));
		BasicInfo.pro.setProperty("server1.bad", "X.BAD,1000");
		BasicInfo.pro.setProperty("server1.notimeout", "Q.S1.NOTIMEOUT");
		// This URL has no tcp scheme, which TibjmsConnectionFactory.setServerUrl rejects with a
		// JMSException; the library is expected to report -15.
		BasicInfo.pro.setProperty("badurl", "localhost:7222");
		BasicInfo.pro.setProperty("badurl.connparam", "1,0");
		BasicInfo.pro.setProperty("badurl.dest1", "Q.BADURL,1000");
		try {
			assertCode("-1", () -> new MsgSender("server1", "bad"));
			MsgReceiver noTimeout = new MsgReceiver("server1", "notimeout");
			assertCode("-26", noTimeout::receiveMessage);
			assertCode("-15", () -> new MsgSender("badurl", "dest1"));
		} finally {
			BasicInfo.pro.remove("server1.bad");
			BasicInfo.pro.remove("server1.notimeout");
			BasicInfo.pro.remove("badurl");
			BasicInfo.pro.remove("badurl.connparam");
			BasicInfo.pro.remove("badurl.dest1");
		}

		MsgSender sender = new MsgSender("server1", "dest7");
		// A null field map gives -27, a null message to send gives -9 and a null message to
		// resolve gives -28.
		assertCode("-27", () -> sender.createsetMessage(null, "body"));
		assertCode("-9", () -> sender.sendMessage(null));
		assertCode("-28", () -> Util.resolveMessage(null));
		String coding = BasicInfo.coding;
		// Tibjms.setMessageEncoding throws for an unsupported charset name, so message creation is
		// expected to fail with -30; the static coding is restored afterwards.
		BasicInfo.coding = "NO-SUCH-CHARSET";
		try {
			assertCode("-30", () -> sender.createsetMessage(new HashMap<String, String>(), "body"));
		} finally {
			BasicInfo.coding = coding;
		}
	}
}
