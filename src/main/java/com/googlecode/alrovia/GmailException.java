/*
 * Unchecked exception for mail failures, carrying a message and optionally the underlying cause.
 */
package com.googlecode.alrovia;

public class GmailException extends RuntimeException {

	private static final long serialVersionUID = -2919776925807264765L;

	public GmailException(String msg) {
		super(msg);
	}

	public GmailException(String msg, Throwable t) {
		super(msg, t);
	}
}
