import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

////////////////////////////////////////////////////////////////////////////////
//
// SmsSender
//
// Purpose: Sends a messages to the specified recipient
//
////////////////////////////////////////////////////////////////////////////////
//
////////////////////////////////////////////////////////////////////////////////
public final class SmsSender
implements
Runnable
{
	////////////////////////////////////////////////////////////////////////////
	// Public members
	////////////////////////////////////////////////////////////////////////////
	public Exception error;
	public String address;
	public String port;

	////////////////////////////////////////////////////////////////////////////
	// Constructors / Destructors
	////////////////////////////////////////////////////////////////////////////
	public SmsSender(String address, String port, String messageText)
	{
		this.error = null;
		this.address = address;
		this.port = port;
		this.text = messageText;
	}

	////////////////////////////////////////////////////////////////////////////
	// Private members
	////////////////////////////////////////////////////////////////////////////
	private Thread worker = null;
	private MessageConnection connection = null;
	private String text;
	private boolean sent = false;
	private int partCount = 0;
	
	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	public final int getPartCount()
	{
		// Recomputed on every call, so the count always matches the current text.
		this.computeParts();
		
		return this.partCount;
	}

	////////////////////////////////////////////////////////////////////////////
	private void computeParts()
	{
		boolean containsUnicode = false;
		for (int i=0;i<this.text.length();i++)
		{
			if (isUnicode(this.text.charAt(i)))
			{
				containsUnicode = true;
				break;
			}
		}
		// Unicode text fits fewer characters into one message
		int maxChars = 160;
		if (containsUnicode) maxChars = 70;
		// Integer ceiling of length over `maxChars`: 161 plain characters give 160/160+1 = 2
		// parts, and 70 Unicode characters give 69/70+1 = 1. Empty text gives -1/160+1 = 1, since
		// Java division truncates toward zero. A null text throws at `length()`.
		this.partCount = ((this.text.length() - 1) / maxChars) + 1;
	}

	////////////////////////////////////////////////////////////////////////////
	private static boolean isUnicode(char character)
	{
		// Characters up to 255 are counted as plain, so a single higher character switches the
		// whole text to the 70-character limit.
		if (character <= 255)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	public final void send()
	{
		// Initialize variables
		this.sent = false;
		
		// Start up the thread
		worker = new Thread(this);
		worker.start();
	}

	////////////////////////////////////////////////////////////////////////////
	public final void run() 
	{
		// Initialize variables
		String url = "sms://"+this.address+":"+this.port;
		
		try
		{
			// Open the connection
			this.connection = (MessageConnection)Connector.open(url);
	
			// Get the message
			TextMessage message = (TextMessage)this.connection.newMessage(MessageConnection.TEXT_MESSAGE);
	
			// Set the text
			message.setAddress(url);
			message.setPayloadText(this.text);
	
			// Send the data
			this.connection.send(message); 
			
			// Close the connection
			this.connection.close();
			
			// Set the sent to true
			this.sent = true;
		}
		catch( Exception exception )
		{
			this.error = exception;
			
			// Close the connection
			try
			{
				// If `Connector.open` failed, `connection` is still null, and the resulting
				// exception is swallowed here.
				this.connection.close();
			}
			catch( Exception closeException )
			{
			}
			
			// `sent` is set on failure too, so it marks that the attempt ended, not that it
			// succeeded; only `error` tells the two apart.
			this.sent = true;
		}
	}

} // SmsSender
