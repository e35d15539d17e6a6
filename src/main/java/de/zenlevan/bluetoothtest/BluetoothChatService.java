/*
 * Keeps one RFCOMM link at a time and reports its life to the Handler the service was built with.
 * start() opens a listening AcceptThread and connect() starts a ConnectThread; whichever of them
 * gets a socket calls connected(), which ends the other paths, starts a ConnectedThread that posts
 * each read as MESSAGE_READ, and sends the device's name and address before STATE_CONNECTED. The
 * thread fields and mState are changed only while the service's monitor is held. Each worker
 * checks under that monitor that it is still the current thread before it reports, so a cancelled
 * worker ends silently. A failed attempt or a lost connection posts a toast and calls start(),
 * which returns the service to listening.
 */
package de.zenlevan.bluetoothtest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the RFCOMM connection to the camera phone: listens for an incoming connection, connects
 * to a device, and reports the state, the device and every read to the handler.
 */
public class BluetoothChatService
{
	// Connection states, sent as arg1 of MESSAGE_STATE_CHANGE
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * The listener registers this name and UUID in its service record, and the outgoing socket
	 * looks up the same UUID, so both ends of the link must use this value.
	 */
	private static final String SERVICE_NAME = "BluetoothCameraRemote";
	private static final UUID SERVICE_UUID = UUID.fromString("5c1c2d7e-3a8b-4e61-9f0d-7b2e4a6c9d13");
	/**
	 * One read delivers at most this many bytes, so a longer message reaches the handler as
	 * several MESSAGE_READ posts.
	 */
	private static final int READ_BUFFER_SIZE = 1024;

	private final Context mContext;
	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written only under the monitor; the accept loop reads it through the synchronized
	 * getState().
	 */
	private int mState;

	public BluetoothChatService(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	private synchronized void setState(int state)
	{
		mState = state;
		// arg1 carries the new state and arg2 is always -1.
		mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState()
	{
		return mState;
	}

	// Listen for a connection that the camera phone starts
	public synchronized void start()
	{
		// A running AcceptThread is kept, so calling start() while already listening does not open
		// a second server socket.
		cancelConnecting();
		if (mAcceptThread == null)
		{
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure)
	{
		// The AcceptThread is left running, so an incoming call can still win while this outgoing
		// attempt is under way.
		cancelConnecting();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		cancelConnecting();
		// Closing the server socket makes the blocked accept() throw, and that thread's run()
		// returns without a report.
		cancelAccepting();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The device info is posted before the state change, so the handler, which takes messages
		// in the order they are sent, already has the name and address when it sees
		// STATE_CONNECTED.
		Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_INFO);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_NAME, device.getName());
		bundle.putString(Constants.DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	public synchronized void stop()
	{
		cancelConnecting();
		cancelAccepting();
		setState(STATE_NONE);
	}

	// Writes to the connected device; nothing happens when not connected
	public void write(byte[] out)
	{
		ConnectedThread connectedThread;
		synchronized (this)
		{
			// Only the thread reference is read under the lock and the write runs outside it, so a
			// slow write does not hold up state changes. If the connection is cancelled in
			// between, the write fails on the closed socket and only prints the exception.
			if (mState != STATE_CONNECTED)
				return;
			connectedThread = mConnectedThread;
		}
		connectedThread.write(out);
	}

	// Ends an outgoing attempt and the connection in use. Threads are taken off first, so that
	// their failing sockets are not reported.
	private void cancelConnecting()
	{
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// Every caller holds the monitor, so a worker whose socket fails here waits on the monitor
		// until its field is null, then finds itself replaced and returns quietly.
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void cancelAccepting()
	{
		if (mAcceptThread != null)
		{
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	// Tells the user with a toast, then listens again
	private void connectionEnded(int textId)
	{
		// Worker threads call this without the monitor; start() takes the monitor itself.
		Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.TOAST, mContext.getString(textId));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// After a failed outgoing attempt the AcceptThread is still running and is kept; after a
		// lost connection connected() had removed it, so start() makes a new one.
		start();
	}

	/**
	 * Takes null and prints any IOException, because callers only want the socket ended.
	 */
	private static void close(Closeable socket)
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private class AcceptThread extends Thread
	{
		private BluetoothServerSocket mmServerSocket;

		AcceptThread()
		{
			try
			{
				// If listening fails, the field stays null and run() returns at once.
				mmServerSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			while (mmServerSocket != null && BluetoothChatService.this.getState() != STATE_CONNECTED)
			{
				BluetoothSocket socket;
				try
				{
					socket = mmServerSocket.accept();
				}
				catch (IOException e)
				{
					// Any accept failure ends the thread without a report, including the one
					// caused by cancel() closing the server socket.
					return;
				}
				synchronized (BluetoothChatService.this)
				{
					// Only the current AcceptThread may hand its socket on; a replaced one closes
					// the socket it just accepted.
					if (mAcceptThread == this)
						connected(socket, socket.getRemoteDevice());
					else
						close(socket);
				}
			}
		}

		void cancel()
		{
			close(mmServerSocket);
		}
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		/**
		 * Volatile because cancel() reads it from another thread while run() assigns it.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure)
		{
			mmDevice = device;
			mmSecure = secure;
		}

		@Override
		public void run()
		{
			try
			{
				// mmSecure chooses between an authenticated socket and an insecure one; both look
				// up the same UUID.
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SERVICE_UUID)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
				// Discovery slows down a connection
				mAdapter.cancelDiscovery();
				// Blocks until the link is made or fails; cancel() closing the socket makes this
				// throw.
				mmSocket.connect();
			}
			catch (IOException e)
			{
				close(mmSocket);
				synchronized (BluetoothChatService.this)
				{
					// A replaced attempt stays silent. The current one clears its own field first,
					// so the start() inside connectionEnded() does not cancel it again.
					if (mConnectThread != this)
						return;
					mConnectThread = null;
				}
				connectionEnded(R.string.unable_to_connect);
				return;
			}
			synchronized (BluetoothChatService.this)
			{
				if (mConnectThread != this)
				{
					close(mmSocket);
					return;
				}
				// The field is cleared before connected(), because connected() cancels
				// mConnectThread and would otherwise close this socket, which is now in use. Both
				// steps share one locked block, so no cancel can slip in between.
				mConnectThread = null;
				connected(mmSocket, mmDevice);
			}
		}

		void cancel()
		{
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket)
		{
			mmSocket = socket;
			try
			{
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					// A new buffer for each read: the handler copies it later, on its own thread
					byte[] buffer = new byte[READ_BUFFER_SIZE];
					// Blocks until data arrives; -1 means the far end closed the stream.
					int bytes = mmInStream.read(buffer);
					if (bytes == -1)
						break;
					// arg1 is the count of valid bytes, for example 10 for a 10-byte chunk, and
					// the rest of the 1024-byte buffer stays zero.
					mHandler.obtainMessage(Constants.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reached after the stream ends or a read fails. A cancel from cancelConnecting() has
			// already nulled the field, so it produces no toast.
			synchronized (BluetoothChatService.this)
			{
				if (mConnectedThread != this)
					return;
				mConnectedThread = null;
			}
			connectionEnded(R.string.connection_lost);
		}

		void write(byte[] buffer)
		{
			try
			{
				// Runs on the caller's thread, not on this reading thread; the MESSAGE_WRITE post
				// carries the same array that was written.
				mmOutStream.write(buffer);
				mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		void cancel()
		{
			close(mmSocket);
		}
	}
}
