import java.io.DataInputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

////////////////////////////////////////////////////////////////////////////////
//
// DataReceiver
//
// Purpose: Receives a vector of strings from the sender
//
////////////////////////////////////////////////////////////////////////////////
//
////////////////////////////////////////////////////////////////////////////////
public final class DataReceiver implements Runnable 
{
	////////////////////////////////////////////////////////////////////////////
	// Public members
	////////////////////////////////////////////////////////////////////////////
	public Vector received = new Vector();
	public volatile boolean stopped = false;
	public String uuid = null;
	public int receivedCount = 0;
	public int expectedCount = 0;

	////////////////////////////////////////////////////////////////////////////
	// Constructors / Destructors
	////////////////////////////////////////////////////////////////////////////
	public DataReceiver()
	{
		try
		{
			this.localDevice = LocalDevice.getLocalDevice();
		}
		catch (Exception exception)
		{
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Private members
	////////////////////////////////////////////////////////////////////////////
	private Thread worker = null;
	private LocalDevice localDevice;
	private StreamConnectionNotifier notifier;
	private StreamConnection connection;

	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	public final void start()
	{
		// Reset the state and start the worker
		this.stopped = false;
		this.receivedCount = 0;
		this.expectedCount = 0;
		this.received = new Vector();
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
			this.notifier.close();
			this.connection.close();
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
		// Initialize variables
		String connectionString = null; 
		
		try
		{
			// Set the device to "Discoverable",
			// which will be used from now on
			this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);

			// Initialize the URL
			connectionString =   "btspp://localhost:"+ this.uuid
			+";authenticate=false;encrypt=false;name=DTMHS";

			// Create the service with a certain service id (UUID) that the
			// Server will use to retrieve an url used to connect to the service
			this.notifier = (StreamConnectionNotifier) Connector.open(connectionString);

			// Initialize the connection
			this.connection = null;

			// Stream connection notifier will be used to create a connection
			// to the device that searched for the service
			this.connection = this.notifier.acceptAndOpen();

			// If we have a connection
			if (this.connection != null)
			{
				// Get the in stream
				DataInputStream input = this.connection.openDataInputStream();
				
				// Read the size
				this.expectedCount = input.readInt();
				this.receivedCount = 0;
				
				// read the strings
				for (int i=0;i<this.expectedCount;i++)
				{
					this.received.addElement(input.readUTF());
					this.receivedCount++;
				}
				
				// Close the in stream
				input.close();
			}
			
			// stop
			this.stop();
		}
		catch( Exception exception )
		{
			// stop, so the caller sees the counts so far
			this.stop();
		}
	}

} // DataReceiver
