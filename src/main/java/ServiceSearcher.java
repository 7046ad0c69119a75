import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

////////////////////////////////////////////////////////////////////////////////
//
// ServiceSearcher
//
// Purpose: Performs a scan of available services on a remote device
//
////////////////////////////////////////////////////////////////////////////////
//
////////////////////////////////////////////////////////////////////////////////
public final class ServiceSearcher 
implements
Runnable
,
DiscoveryListener
{
	////////////////////////////////////////////////////////////////////////////
	// Public members
	////////////////////////////////////////////////////////////////////////////
	public String uuid = "Init";
	public RemoteDevice device = null;
	public String url;
	public volatile boolean finished = false;
	public Exception error = null;
	public String message = null;
	public int[] attributeIds = null;
	public int transactionId = 0;

	////////////////////////////////////////////////////////////////////////////
	// Constructors / Destructors
	////////////////////////////////////////////////////////////////////////////
	public ServiceSearcher()
	{
		try
		{
			// Initialize the agent of the local device (e.g. us)
			this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		}
		catch( Exception exception )
		{
			this.error = exception;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Private members
	////////////////////////////////////////////////////////////////////////////
	private Thread worker = null;
	private DiscoveryAgent agent = null;

	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	public final void start()
	{
		// Initialize
		this.finished = false;
		this.url = null;

		// Start the client thread
		worker = new Thread(this);
		worker.start();
	}

	////////////////////////////////////////////////////////////////////////////
	public final void stop()
	{
		// Cancel the search
		this.agent.cancelServiceSearch(this.transactionId);
		
		// Finished
		this.finished = true;
		
		this.worker = null;
	}

	////////////////////////////////////////////////////////////////////////////
	public final void run() 
	{
		// Service scanning requires DiscoveryListener interface to be implemented
		// by its API. The DiscoveryListener's
		//  - serviceSearchCompleted
		//  - servicesDiscovered
		// methods will be called

		// Build an array of UUIDs
		// NOTE: Only one UUID is searched for
		UUID[] uuidSet = new UUID[1];

		// Set uuidSet[0] to the uuid that we are searching for
		// on the target device
		uuidSet[0] = new UUID(this.uuid, false);

		try
		{
			// Start the service search
			// NOTE: When a services discovered method is encountered
			// the engine will call this enclosing class' serviceSearchCompleted
			// method below
			this.transactionId = this.agent.searchServices( this.attributeIds,
			                                           uuidSet,
			                                           this.device,
			                                           this ); // this class acts as the DiscoveryListener
		}
		catch( Exception exception )
		{
			this.error = exception;
			this.finished = true;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Return result of serviceSearchCompleted by
	// implementing abstract method in DiscoveryListener
	public final void serviceSearchCompleted( int transID,
	                                          int respCode )
	{
		switch( respCode )
		{
			case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
			{
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
			{
				this.message = "گوشي مورد نظر ديگر در دسترس نيست";
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_ERROR:
			{
				this.message = "در جستجوي مقصد جهت انتقال اطلاعات مشکلي پيش آمد.";
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
			{
				this.message = "مقصد آماده دريافت نيست.";
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
			{
				this.message = "جستجوي مقصد جهت انتقال اطلاعات لغو شد.";
				break;
			}
		} ///\switch
		
		this.finished = true;
	} // serviceSearchCompleted

	////////////////////////////////////////////////////////////////////////////
	// Return result of servicesDiscovered by
	// implementing abstract method in DiscoveryListener
	public final void servicesDiscovered( int transID,
	                                      ServiceRecord[] serviceRecord )
	{
		// Take the connection URL of the first record,
		// without authentication or encryption
		this.url = serviceRecord[0].getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false );
	}

	////////////////////////////////////////////////////////////////////////////
	// Not implemented
	public final void inquiryCompleted(int discType)
	{
	} // inquiryCompleted

	////////////////////////////////////////////////////////////////////////////
	// Not implemented
	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass cod)
	{
	} // deviceDiscovered

} // ServiceSearcher
