// Stand-in for the SMS network, which no registry serves: MicroEmulator opens "sms://" URLs
// through this class. A sent text message is delivered by writing its address and its text
// to standard output.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	private String url;
	private boolean closed = false;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		this.url = name;
		return this;
	}

	public Message newMessage(String type)
	{
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException("unsupported message type: " + type);
		Text message = new Text();
		message.address = this.url;
		return message;
	}

	public void send(Message msg) throws IOException
	{
		if (this.closed)
			throw new IOException("connection is closed");
		Text message = (Text) msg;
		if (message.address == null || message.text == null)
			throw new IllegalArgumentException("address and text must be set");
		System.out.println("SMS to " + message.address + ": " + message.text);
	}

	public void close()
	{
		this.closed = true;
	}

	private static final class Text implements TextMessage
	{
		String address;
		String text;

		public void setAddress(String address)
		{
			this.address = address;
		}

		public void setPayloadText(String data)
		{
			this.text = data;
		}
	}
}
