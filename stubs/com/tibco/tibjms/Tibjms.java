/*
 * Stand-in for the EMS Java client's utility class, written for this project's callers
 * (MsgSender, MsgReceiver, MsgReceiverDur, test.Receiver). It is not the vendor's class. The
 * ActiveMQ client that carries the messages always writes strings as UTF-8, so the encoding here
 * is only recorded per message object, as long as that message is in use.
 */
package com.tibco.tibjms;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

public class Tibjms {

	private static final String DEFAULT_ENCODING = "UTF-8";

	private static final Map<MessageKey, String> encodings = new HashMap<MessageKey, String>();
	private static final ReferenceQueue<Message> collected = new ReferenceQueue<Message>();

	/** The message itself, compared by identity: a message's own equals changes once it is sent. */
	private static final class MessageKey extends WeakReference<Message> {
		private final int hash;

		MessageKey(Message msg, ReferenceQueue<Message> queue) {
			super(msg, queue);
			hash = System.identityHashCode(msg);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return this == other || (other instanceof MessageKey && get() != null && get() == ((MessageKey) other).get());
		}
	}

	public static String getEncoding() {
		return DEFAULT_ENCODING;
	}

	public static synchronized void setMessageEncoding(Message msg, String encoding) throws JMSException {
		try {
			if (!Charset.isSupported(encoding)) {
				throw new JMSException("unsupported encoding: " + encoding);
			}
		} catch (IllegalCharsetNameException e) {
			throw new JMSException("unsupported encoding: " + encoding);
		}
		for (Reference<? extends Message> ref; (ref = collected.poll()) != null;) {
			encodings.remove(ref);
		}
		encodings.put(new MessageKey(msg, collected), encoding);
	}

	public static synchronized String getMessageEncoding(Message msg) {
		String encoding = encodings.get(new MessageKey(msg, null));
		return encoding != null ? encoding : DEFAULT_ENCODING;
	}
}
