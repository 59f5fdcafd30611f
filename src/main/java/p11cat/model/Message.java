/*
 * Immutable pair of a message type and its text; both are set once in the constructor and only
 * read afterwards.
 */
package p11cat.model;

import p11cat.Constants;

/*****************************************************************************************************************************
 * Message is base class for status messages. 
 ****************************************************************************************************************************/
public class Message 
{
	private Constants.MessageType type;
	private String text;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////////////////////////////
	public Message(Constants.MessageType type, String text)
	{
		this.type = type;
		this.text = text;
	}
	
	public Constants.MessageType getMessageType() {return this.type;}
	public String getMessageText() {return this.text;}
}
