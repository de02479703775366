/*
 * Holds shared string constants: a mail address suffix and the header names for message identity,
 * replies, references and subject.
 */
package com.googlecode.alrovia.util;

public class CommonConstants {

	public static final String GMAIL_EXTENTION = "@gmail.com";
	public static final String MESSAGE_ID = "Message-ID";
	public static final String MESSAGE_IN_REPLY_TO = "In-Reply-To";
	public static final String MESSAGE_REFERENCES = "References";
	public static final String MESSAGE_SUBJECT = "Subject";
}
