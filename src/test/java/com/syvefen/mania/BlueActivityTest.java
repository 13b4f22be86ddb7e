/*
 * Robolectric tests of two-player mode. Setup turns the shadow Bluetooth adapter on, pairs a
 * device named Partner, and opens BlueActivity the way a user does, from the main screen. Links
 * run on BlueService's real threads, so waitFor polls while idling the main looper to deliver
 * Handler messages, and the window title shows when a link is up or down. The shadow sockets'
 * feeder and sink streams let a test write what the partner sends and read what it receives.
 */
package com.syvefen.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** 2 player mode: Robolectric's Bluetooth shadows play the partner phone. */
@RunWith(RobolectricTestRunner.class)
public class BlueActivityTest {

	private BluetoothAdapter adapter;
	private BluetoothDevice partner;
	private BlueActivity blue;

	@Before
	public void pairPartner() throws Exception {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The only bonded device, so it is row 0 of the picker's paired list.
		partner = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(partner).setName("Partner");
		shadowOf(adapter).setBondedDevices(Collections.singleton(partner));

		MainActivity main = Screens.open(null).get();
		main.findViewById(R.id.imgblue).performClick();
		// BlueActivity is built from the intent the main screen started, so it is reached the way
		// a user reaches it.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(BlueActivity.class.getName(), opened.getComponent().getClassName());
		// setup() runs create, start and resume, so with Bluetooth enabled the service exists and
		// listens.
		blue = Robolectric.buildActivity(BlueActivity.class, opened).setup().get();
	}

	/** Lets the connection's threads and the main thread work until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 polls of 10 ms, about ten seconds. Each idle delivers messages the service
		// threads have posted, and the final assert fails on timeout.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Picks the paired partner in the device picker and waits for the link; returns the partner's end. */
	private BluetoothSocket connect() throws Exception {
		blue.findViewById(R.id.tblconnect).performClick();
		Intent pick = shadowOf(blue).getNextStartedActivityForResult().intent;
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = picker.findViewById(R.id.paired_devices);
		// Taps row 0 through the list's own item listener, just as a finger would.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(picker.isFinishing());
		// Hands the picker's result to BlueActivity's onActivityResult, which dials the partner.
		shadowOf(blue).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The title names the partner only after MESSAGE_DEVICE_NAME, which is sent once the link
		// is up.
		waitFor(() -> blue.getTitle().toString().equals(blue.getString(R.string.title_connected_to, "Partner")));
		// Returns the device's socket for MY_UUID, from which the tests read what the service
		// wrote.
		return partner.createRfcommSocketToServiceRecord(BlueService.MY_UUID);
	}

	@Test
	public void aPressedSoundReachesThePartner() throws Exception {
		BluetoothSocket partnerEnd = connect();
		blue.findViewById(R.id.btn5).performClick();
		// btn5 sends 5, which arrives as one byte.
		assertEquals(5, shadowOf(partnerEnd).getOutputStreamSink().read());
	}

	/** The server socket this phone listens on for its partner. */
	private BluetoothServerSocket listening() throws Exception {
		// Reflection reaches the private fields, so these names must follow BlueService.
		Field accept = BlueService.class.getDeclaredField("mAcceptThread");
		accept.setAccessible(true);
		Object thread = accept.get(blue.mService);
		Field server = thread.getClass().getDeclaredField("mServerSocket");
		server.setAccessible(true);
		return (BluetoothServerSocket) server.get(thread);
	}

	@Test
	public void thePartnerConnectsAndItsSoundIsPlayed() throws Exception {
		// Waits for the service's AcceptThread and its open server socket. A checked exception is
		// wrapped because BooleanSupplier can't throw one.
		waitFor(() -> {
			try {
				return listening() != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Makes the pending accept() return as if the partner had called, and yields this phone's
		// end of the link.
		BluetoothSocket ourEnd = shadowOf(listening()).deviceConnected(partner);
		waitFor(() -> blue.getTitle().toString().equals(blue.getString(R.string.title_connected_to, "Partner")));
		// The partner sends 18; s18 must play and s1 must not, which pins number n to sound n-1.
		shadowOf(ourEnd).getInputStreamFeeder().write(18);
		waitFor(() -> shadowOf(blue.sounds).wasResourcePlayed(R.raw.s18));
		assertTrue(!shadowOf(blue.sounds).wasResourcePlayed(R.raw.s1));
	}

	@Test
	public void aLostPartnerShowsNotConnectedAndNothingIsSent() throws Exception {
		BluetoothSocket partnerEnd = connect();
		// Closing the feeder ends the read loop: read() returns -1, then lost() calls start(), and
		// STATE_LISTEN shows "not connected".
		shadowOf(partnerEnd).getInputStreamFeeder().close();
		waitFor(() -> blue.getTitle().toString().equals(blue.getString(R.string.title_not_connected)));
		blue.findViewById(R.id.btn3).performClick();
		assertEquals(blue.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		// The press found no link, so write returned false and no byte reached the partner.
		assertEquals(0, shadowOf(partnerEnd).getOutputStreamSink().available());
	}

	@Test
	public void scanListsThePhonesFoundNearby() throws Exception {
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		picker.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice nearby = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(nearby).setName("Nearby");
		// nearby isn't bonded, so the receiver adds it to the found list.
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Idling delivers the two broadcasts to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = picker.findViewById(R.id.new_devices);
		assertEquals("Nearby\n66:77:88:99:AA:BB", found.getAdapter().getItem(0));
		assertEquals(picker.getString(R.string.select_device), picker.getTitle().toString());
	}

	@Test
	public void withoutBluetoothTheScreenCloses() {
		// With the adapter off, onStart asks for Bluetooth instead of creating the service.
		shadowOf(adapter).setEnabled(false);
		BlueActivity off = Robolectric.buildActivity(BlueActivity.class).setup().get();
		Intent ask = shadowOf(off).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(off).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(off.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(off.isFinishing());

		// With no adapter, onCreate shows the toast and finishes, so create() alone is enough.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BlueActivity none = Robolectric.buildActivity(BlueActivity.class).create().get();
		assertEquals(none.getString(R.string._bluetooth_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}
}
