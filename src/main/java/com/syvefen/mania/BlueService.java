/*
 * Keeps at most one Bluetooth RFCOMM link using three threads. AcceptThread waits for the partner
 * to call, ConnectThread dials a chosen device, and ConnectedThread turns each received byte into
 * a MESSAGE_READ. The thread fields and mState are guarded by the service's monitor. Every thread
 * that ends checks, under that monitor, that it is still the current one before acting, so a
 * replaced or cancelled thread never takes over. A failed dial or a dropped link leads back to
 * start(), and so to listening.
 */
package com.syvefen.mania;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth RFCOMM link to the partner phone: it listens for the partner, connects to a chosen
 * one, and carries sound numbers (one byte each) both ways. Every change is told to the Handler.
 */
public class BlueService {

	/**
	 * The listener registers this UUID and the dialer looks it up, so both phones must use the
	 * same value.
	 */
	static final UUID MY_UUID = UUID.fromString("5d1e7c2a-3b84-4f0e-9a61-0c8b2f4d7e13");
	static final String NAME = "ManiaBlue";

	static final int STATE_NONE = 0;		// nessuna connessione
	static final int STATE_LISTEN = 1;		// in ascolto del partner
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	static final int MESSAGE_STATE_CHANGE = 1;	// arg1: the new state
	static final int MESSAGE_READ = 2;			// arg1: the sound number received
	static final int MESSAGE_DEVICE_NAME = 3;	// obj: the partner's name

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BlueService(BluetoothAdapter adapter, Handler handler) {
		mAdapter = adapter;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		// Every call reports the state, even a repeat of the current one. arg2 is unused.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any connection and listens for the partner. */
	public synchronized void start() {
		cancelConnect();
		cancelConnected();
		// An existing listener is kept, so lost() and repeated onResume calls never open a second
		// server socket.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/** Connects to the chosen partner; listening goes on until the link is up. */
	public synchronized void connect(BluetoothDevice device) {
		// Listening is left running, so an incoming call can still win the race. Whichever side
		// reaches connected() first takes the link.
		cancelConnect();
		cancelConnected();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Only nulled, not cancelled: when ConnectThread calls this, cancel() would close the very
		// socket being handed over. A dial still running later sees it is no longer current and
		// closes its own socket.
		mConnectThread = null;
		cancelConnected();
		// Once linked, the server socket is closed, so no second partner can be accepted.
		cancelAccept();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		mHandler.obtainMessage(MESSAGE_DEVICE_NAME, device.getName()).sendToTarget();
		setState(STATE_CONNECTED);
	}

	/** Closes the connection and stops listening. */
	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(STATE_NONE);
	}

	/** Sends a sound number to the partner; false, and nothing sent, when not connected. */
	public boolean write(int sound) {
		// The thread is read under the lock, but the write happens outside it, so a blocking write
		// doesn't hold up the synchronized methods the other threads need.
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return false;
			r = mConnectedThread;
		}
		r.write(sound);
		return true;
	}

	private synchronized void cancelConnect() {
		if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
	}

	private synchronized void cancelConnected() {
		if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
	}

	private synchronized void cancelAccept() {
		if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
	}

	/** A failed or lost connection: listen again, unless the service was stopped meanwhile. */
	private synchronized void lost(Thread from) {
		// When stop() or a newer connect has already replaced or cleared the caller, nothing
		// happens. For example, after stop() the read loop's exception reaches here and listening
		// does not resume.
		if (from == mConnectThread || from == mConnectedThread) start();
	}

	private static void close(java.io.Closeable c) {
		try { if (c != null) c.close(); } catch (IOException e) { }
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		AcceptThread() {
			try {
				// If listening can't start, mServerSocket stays null and run() ends at once.
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				// no listening; this phone can still call the partner
			}
		}

		public void run() {
			if (mServerSocket == null) return;
			try {
				// Blocks until a partner calls, or until cancel() closes the server socket, which
				// throws. Each AcceptThread accepts one call at most.
				BluetoothSocket socket = mServerSocket.accept();
				synchronized (BlueService.this) {
					if (mAcceptThread == this) connected(socket, socket.getRemoteDevice()); else close(socket);
				}
			} catch (IOException e) {
				// the server socket was closed
			}
		}

		void cancel() {
			close(mServerSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			mAdapter.cancelDiscovery();	// la ricerca rallenta la connessione
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
				// Blocks until the partner accepts or the attempt fails.
				mSocket.connect();
			} catch (IOException e) {
				lost(this);	// listening again closes this socket through cancel()
				return;
			}
			synchronized (BlueService.this) {
				if (mConnectThread == this) connected(mSocket, mDevice); else close(mSocket);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		public void run() {
			try {
				InputStream in = mSocket.getInputStream();
				int sound;
				// read() returns -1 at the end of the stream. OutputStream.write sends only the
				// low eight bits, so numbers up to 255 cross unchanged; for example, 18 arrives as
				// 18.
				while ((sound = in.read()) >= 0) {
					mHandler.obtainMessage(MESSAGE_READ, sound, -1).sendToTarget();
				}
			} catch (IOException e) {
				// the link was closed or lost
			}
			// Both a clean end and an error lead to lost(), which restarts listening if this
			// thread is still current.
			lost(this);
		}

		void write(int sound) {
			try {
				OutputStream out = mSocket.getOutputStream();
				out.write(sound);
				out.flush();
			} catch (IOException e) {
				// Closing the socket makes the read loop in run() fail, which then calls lost().
				close(mSocket);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}
}
