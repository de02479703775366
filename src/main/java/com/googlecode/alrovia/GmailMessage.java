package com.googlecode.alrovia;

/**
 * A mail message, as GmailClient sends and receives it.
 */
public class GmailMessage {
}
