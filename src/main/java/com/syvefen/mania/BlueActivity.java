/*
 * Runs two-player mode. Each of the eighteen buttons sends its sound's number, 1 to 18, to the
 * partner through BlueService, and numbers the partner sends arrive as Handler messages and are
 * played from a SoundPool loaded with the same sounds. onCreate loads the sounds and wires the
 * views. onStart either asks for Bluetooth to be turned on or creates the service. onResume starts
 * listening when the service is idle. The device picker's result dials the partner, and onDestroy
 * stops the service and releases the pool.
 */
package com.syvefen.mania;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

/**
 * 2 player mode: each of the eighteen buttons sends its sound's number to the partner phone over
 * Bluetooth, and the sounds the partner sends are played here.
 */
public class BlueActivity extends Activity {

	static final int REQUEST_CONNECT_DEVICE = 1;
	static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Tasti and Suoni are parallel arrays: the button at index i sends i+1, and a received n plays
	 * the sound at n-1. Both arrays must keep the same length and order.
	 */
	static private int[] Tasti = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
			R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn10, R.id.btn11, R.id.btn12,
			R.id.btn13, R.id.btn14, R.id.btn15, R.id.btn16, R.id.btn17, R.id.btn18};
	static private int[] Suoni = {R.raw.s1, R.raw.s2, R.raw.s3, R.raw.s4, R.raw.s5, R.raw.s6,
			R.raw.s7, R.raw.s8, R.raw.s9, R.raw.s10, R.raw.s11, R.raw.s12,
			R.raw.s13, R.raw.s14, R.raw.s15, R.raw.s16, R.raw.s17, R.raw.s18};

	BluetoothAdapter mBluetoothAdapter;
	BlueService mService;
	SoundPool sounds;
	/**
	 * Holds the SoundPool ids returned by load, at the same index as Suoni.
	 */
	private int[] VettSuoni = new int[Suoni.length];

	/**
	 * Built on the main thread, so the no-argument Handler delivers the service threads' messages
	 * there, where the title may be changed.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BlueService.MESSAGE_STATE_CHANGE:
				// LISTEN and NONE both show "not connected". CONNECTED changes nothing here,
				// because the service sends MESSAGE_DEVICE_NAME just before it and that message
				// sets the title.
				if (msg.arg1 == BlueService.STATE_CONNECTING) {
					setTitle(R.string.title_connecting);
				} else if (msg.arg1 != BlueService.STATE_CONNECTED) {
					setTitle(R.string.title_not_connected);
				}
				break;
			case BlueService.MESSAGE_DEVICE_NAME:
				setTitle(getString(R.string.title_connected_to, msg.obj));
				break;
			case BlueService.MESSAGE_READ:	// il partner ha inviato un suono
				// A received byte is 0 to 255, and only 1 to 18 plays. For example, 18 plays
				// VettSuoni[17], while 0 or 19 is ignored.
				if (msg.arg1 >= 1 && msg.arg1 <= Suoni.length) {
					// Full volume on both channels, priority 0, no loop, normal rate.
					sounds.play(VettSuoni[msg.arg1 - 1], 1, 1, 0, 0, 1);
				}
				break;
			}
		}
	};

	/**
	 * The three-argument SoundPool constructor is deprecated, and this annotation covers it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blue);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth hardware the screen closes. Calling finish() inside onCreate skips
		// onStart and onResume, which would otherwise use the null adapter, and return skips the
		// rest of setup.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string._bluetooth_not_available, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Up to five sounds can play at once.
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < Suoni.length; i++) {
			VettSuoni[i] = sounds.load(this, Suoni[i], 1);
			// A per-button copy of the 1-based number; for example, the third button (i = 2)
			// always sends 3.
			final int numero = i + 1;
			findViewById(Tasti[i]).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// write returns false whenever the link isn't up, and mService stays null
					// until Bluetooth is on; both cases show the toast.
					if (mService == null || !mService.write(numero)) {
						Toast.makeText(BlueActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		findViewById(R.id.tblconnect).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {	// sceglie il telefono del partner
				startActivityForResult(new Intent(BlueActivity.this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
			}
		});
		OnClickListener discoverable = new OnClickListener() {
			public void onClick(View v) {	// rende visibile questo telefono
				// Asks to be discoverable for 300 seconds, only when the phone isn't already
				// discoverable.
				if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					Intent visibile = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					visibile.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
					startActivity(visibile);
				}
			}
		};
		findViewById(R.id.imageView5).setOnClickListener(discoverable);
		findViewById(R.id.txtdisco).setOnClickListener(discoverable);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While Bluetooth is off, the service is created only in onActivityResult, once the user
		// agrees.
		if (!mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else if (mService == null) {
			// The null check keeps one service across stop/start cycles.
			mService = new BlueService(mBluetoothAdapter, mHandler);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the partner while the screen is open.
		if (mService != null && mService.getState() == BlueService.STATE_NONE) {
			mService.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_OK) {
			String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			mService.connect(device);
		} else if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				mService = new BlueService(mBluetoothAdapter, mHandler);
			} else {
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both checks are needed because onCreate can finish before the pool or the service
		// exists.
		if (mService != null) mService.stop();
		if (sounds != null) sounds.release();
	}
}
