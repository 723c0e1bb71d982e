/*
 * Holds the title, message text and details link of one informational dialog, set by the
 * constructor.
 */
package com.privotec.mobile.services;

public class DialogInfoMessage {
	public String 		title;
	public String 		message;
	public String 		detailsLink;
	
	public DialogInfoMessage(String title, String message, String detailsLink)
	{
		this.message = message;
		this.title = title;
		this.detailsLink = detailsLink;
	}
}
