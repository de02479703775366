/*
 * Base for mail clients: subclasses implement send and getUnreadMessages over the connection set
 * by setConnection. Their logger is named after the concrete subclass, because getClass() is
 * resolved at runtime.
 */
package com.googlecode.alrovia;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for Gmail clients.
 */
public abstract class GmailClient {

	protected GmailConnection connection;
	protected final Log log = LogFactory.getLog(getClass());
	
	public void setConnection(GmailConnection conn) {
		this.connection = conn;
	}
	
	public abstract void send(GmailMessage message);
	public abstract List<GmailMessage> getUnreadMessages();
}
