/*
 * Runs an Android service that keeps a Bluetooth RFCOMM link to a device at a given address, sends
 * print bytes to it and reports connection state through Notificator. START begins a BtThread that
 * connects, reads until failure and retries at most every two seconds. PRINT writes at once while
 * the state is 4. Otherwise the bytes are held in writeDataAfterConnect, and the thread sends them
 * after its next successful connection. mState, btThread and the pending buffer are guarded by the
 * service's lock.
 */
package cz.calnora.eet.babisjevul;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService2 extends Service {
	private static final String TAG = "BluetoothService";	
	private BluetoothAdapter adapter;
	private BtThread btThread;
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Holds only one pending buffer: a later PRINT while disconnected replaces an earlier unsent
	 * one.
	 */
	private byte[] writeDataAfterConnect;
	
	private int mState = -2;

	/**
	 * Once onDestroy has set state 0, later calls only log, so the thread's final failure reports
	 * do not reach Notificator after shutdown.
	 */
	private synchronized void setState(int newState) {		
		Log.d(TAG, "setState() "+mState+" -> "+newState);
		if (mState != 0) {
			mState = newState;
			Notificator.getInstance().notify(this, newState);
			System.out.println("    *** BLUETOOTH STATE = "+mState+" ***");
		}		
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Starts at 1 and moves to 2 only when a Bluetooth adapter exists, so a device without
		// Bluetooth stays at 1.
		setState(1);
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			setState(2);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()...");		
		if (adapter != null) {
			// State is frozen at 0 before disconnect, so the IOException caused by closing the
			// socket produces no further notifications.
			setState(0);
			disconnect();
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("START".equals(intent.getAction())) {
				if (adapter != null) {
					Log.d(TAG, "BT START");
					String address = intent.getStringExtra("ADDRESS");
					connect(address);
				}
			} else if ("STOP".equals(intent.getAction())) {
				Log.d(TAG, "BT STOP");
				stopSelf();
			} else if ("PRINT".equals(intent.getAction())) {
				byte[] data = intent.getByteArrayExtra("DATA");
				if (data != null) {
					// When not connected, the data is kept for the thread to send after connecting
					// rather than being dropped.
					if (getState() == 4) {
						write(data);
					} else {
						synchronized (this) {
							writeDataAfterConnect = data;
						}
					}
				}
			}
		}
		return START_STICKY;
	}

	public synchronized void connect(String address) {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			return;
		}
		
		// Get the BluetoothDevice object
        BluetoothDevice device = adapter.getRemoteDevice(address);
		
        // Start the thread to connect with the given device
        disconnect();
        btThread = new BtThread(device);
        btThread.start();        
	}

	public synchronized void disconnect() {
		if (btThread != null) {
			btThread.stopRequested = true;
			btThread.cancel();
			btThread = null;
		}
	}

	public synchronized int getState() {
		return mState;
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private class BtThread extends Thread {
		private BluetoothDevice device;		
		private BluetoothSocket socket;
		boolean stopRequested = false;
		private InputStream inStream;
		private OutputStream outStream;
		
		public BtThread(BluetoothDevice device) {
			this.device = device;
		}
		
		private void doWork() {
			setState(3);
			
			try {
                socket = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception e) {
            	Log.i(TAG, "create() failed", e);
            	return;
            }
			
			if (socket == null) {
				setState(1);
				return;
			}

			// Make a connection to the BluetoothSocket

			// This is a blocking call and will only return on a
			// successful connection or an exception
			// Always cancel discovery because it will slow down a connection
			adapter.cancelDiscovery();

			try {
				socket.connect();
			} catch (IOException e) {
				setState(2);
				// Close the socket
				try {
					socket.close();
				} catch (IOException e2) {
					Log.i(TAG, "    unable to close() socket during connection failure.", e2);
				}
				return;
			}

			// *** POKUD SE CHCE NECO PRIJMOUT ***
			try {
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "    stream not created", e);
                return;
            }
			
			// State 4 is set only after both streams exist, so a PRINT that sees state 4 always
			// finds outStream ready.
			setState(4);

			// Pending data is taken and cleared, then sent once after the next successful connection.
			byte[] pending;
			// Taking and clearing the buffer in one locked step makes each pending buffer be sent
			// at most once.
			synchronized (BluetoothService2.this) {
				pending = writeDataAfterConnect;
				writeDataAfterConnect = null;
			}
			if (pending != null) {
				write(pending);
			}

            byte[] buffer;
            
            // Incoming bytes are read and discarded; the loop only serves to notice when the link
            // drops or the socket is closed.
            while (!stopRequested) {
	            try {
	            	buffer = new byte[256];
	            	// Read from the InputStream
                    if (inStream.read(buffer) < 0) throw new IOException("end of stream");
	            } catch (IOException e) {
	            	setState(2);
	            	cancel();
	            	break;
	            }
            }
		}
		
		public void cancel() {
			try { inStream.close(); } catch (Exception e) {}
			try { outStream.close(); } catch (Exception e) {}
			try { socket.close(); } catch (Exception e) {
				Log.i(TAG, "close() of connect socket failed", e);
			}
        }
		
		public void run() {
			Log.i(TAG, "ConnectThread startuje...");
			
			setName("BtThread");
			// Retries are at least 2000 ms apart: a session lasting 300 ms sleeps 1700 ms before
			// the next attempt.
			while (!Thread.currentThread().isInterrupted() && !stopRequested) {
				long start = System.currentTimeMillis();
				doWork();							
				long end = System.currentTimeMillis();
				if (!stopRequested) {
					long interval = end-start;
					if (interval < 2000) {
						try {
							Thread.sleep(2000-interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * Write to the connected OutStream.
		 * @param buffer  The bytes to write
		 */
		public void write(byte[] buffer) {
			try {
				// The log builds a String from the raw bytes with the platform default charset.
				Log.i(TAG, "    writing: " + new String(buffer));
				for (int i=0; i<buffer.length; i++) {
					outStream.write(buffer[i]);
				}
				outStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "    Exception during write", e);
			}
		}		
	}	
	
	/**
	 * The thread reference is read under the lock but used outside it, so a slow write does not
	 * block connect, disconnect or setState.
	 */
	public void write(byte[] data) {
		BtThread btThread;
		synchronized (this) {
			btThread = this.btThread;
		}		
		btThread.write(data);		
	}
}
