import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

////////////////////////////////////////////////////////////////////////////////
//
// DataSender
//
// Purpose: Sends a vector of strings to the receiver
//
////////////////////////////////////////////////////////////////////////////////
//
////////////////////////////////////////////////////////////////////////////////
public final class DataSender implements Runnable
{
	////////////////////////////////////////////////////////////////////////////
	// Public members
	////////////////////////////////////////////////////////////////////////////
	public Vector items = null;
	public String url = null;
	public volatile boolean stopped = false;
	public int sentCount = 0;
	public Exception error = null;

	////////////////////////////////////////////////////////////////////////////
	// Private members
	////////////////////////////////////////////////////////////////////////////
	private Thread worker = null;
	private StreamConnection connection;
	private DataOutputStream output;

	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	public final void start()
	{
		// Reset the state and start the worker
		this.stopped = false;
		this.sentCount = 0;
		worker = new Thread(this);
		worker.start();
	}

	////////////////////////////////////////////////////////////////////////////
	public final void stop()
	{
		// Stop the worker
		this.stopped = true;
		try
		{
			output.close();
			connection.close();
		}
		catch (Exception exception)
		{
		}
		
		// Set the worker to null
		worker = null;
	}

	////////////////////////////////////////////////////////////////////////////
	public final void run()
	{
		try
		{
			// Connect
			this.connection = (StreamConnection) Connector.open(this.url);
			
			// Get the output stream
			this.output = this.connection.openDataOutputStream();
			
			// Write the size
			this.output.writeInt(this.items.size());
			
			// Write the strings
			for (int i=0;i<this.items.size();i++)
			{
				this.output.writeUTF(String.valueOf(this.items.elementAt(i)));
				this.sentCount++;
			}
			
			// Flush the output stream
			this.output.flush();
			
			// Stop
			this.stop();
		}
		catch (Exception exception)
		{
			this.error = exception;
			
			// Stop
			this.stop();
		}
	}

} // DataSender
