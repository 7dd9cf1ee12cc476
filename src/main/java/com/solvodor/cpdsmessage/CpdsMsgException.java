/*
 * Checked exception whose message carries a short numeric code string, such as "-3" or "-16", when
 * thrown by the receiver code.
 */
package com.solvodor.cpdsmessage;

/**
 * 异常
 *
 */
public class CpdsMsgException extends Exception 
{
	private static final long serialVersionUID = 1L;

	/**构造函数/constructor method**/
	public CpdsMsgException() {
		super();
	}

	/**构造函数/constructor method**/
	public CpdsMsgException(String message) {
		// Callers can read the error code back through getMessage.
		super(message);
	}

	/**构造函数/constructor method**/
	public CpdsMsgException(Throwable cause) {
		super(cause);
	}
	
	/**构造函数/constructor method**/
	public CpdsMsgException(String message, Throwable cause) {
		super(message, cause);
	}

}
