/*
 * Lets the user pick the partner from paired phones and, after Scan, from unpaired phones found
 * nearby. Rows in both lists are "name\naddress" strings, and tapping one returns the text after
 * the last newline as EXTRA_DEVICE_ADDRESS with RESULT_OK. A receiver registered in onCreate and
 * removed in onDestroy adds each unpaired device found and restores the title when the scan ends.
 */
package com.syvefen.mania;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Picks the partner phone: lists the paired phones and, after Scan, the phones found nearby. The
 * chosen one's address goes back to the caller in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevices;

	private final OnItemClickListener mDeviceClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// Rows are "name\naddress"; a row without an address is a notice, not a phone.
			int a = info.lastIndexOf('\n');
			if (a < 0) return;
			// Stops any running scan before leaving.
			mBtAdapter.cancelDiscovery();
			setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, info.substring(a + 1)));
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired phones are already in the other list, so skipping them avoids duplicates.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevices.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				// Adds a placeholder row only when the scan found nothing.
				if (mNewDevices.getCount() == 0) {
					mNewDevices.add(getString(R.string.none_found));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setResult(Activity.RESULT_CANCELED);	// se si torna indietro nessun telefono è scelto

		findViewById(R.id.button_scan).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setTitle(R.string.scanning);
				findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
				// The Scan button hides itself, so it can be used once per opening.
				v.setVisibility(View.GONE);
				mNewDevices.clear();
				// Any earlier scan is cancelled first, and the list is cleared, so each scan shows
				// only its own results.
				if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
				mBtAdapter.startDiscovery();
			}
		});

		ArrayAdapter<String> paired = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = findViewById(R.id.paired_devices);
		pairedList.setAdapter(paired);
		pairedList.setOnItemClickListener(mDeviceClick);
		ListView newList = findViewById(R.id.new_devices);
		newList.setAdapter(mNewDevices);
		newList.setOnItemClickListener(mDeviceClick);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any scan can start, and matched by unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			paired.add(device.getName() + "\n" + device.getAddress());
		}
		// The count is checked before the placeholder is added, so the heading shows only for real
		// phones.
		if (paired.getCount() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
		} else {
			paired.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}
