package sk.meldelor.ekasa.chdu;

/**
 * User provided USB driver.
 * User provided shared resource management and data transmission through shared resource.
 * Object of this class provides Ebox sending data via shared resource and
 * receiving data through shared resource. Ebox starts it, calls sending,
 * calls receiving and stops it.
 * \nosubgrouping
 */
public abstract class DeviceDriver {
	/**
	 * Initialize Ebox via user provided shared resource infrastructure.
	 * @return true on success
	 */
	public abstract boolean init();	
	/**
	 * Stop Ebox and close shared resource.
	 */
	public abstract void stop();
	/**
	 * User device IO method for sending data. The method is called by Ebox.
	 * @param data data to be sent through shared resource
	 * @return data count which was sent out
	 */
	public abstract int sendData(byte[] data);
	/**
	 * User device IO method for receiving data. The method is called by Ebox.
	 * @param buffer buffer for data to be received through shared resource
	 * @return data count which was received
	 */
	public abstract int recvData(byte[] buffer);
}
