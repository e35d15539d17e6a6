package de.zenlevan.bluetoothtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and the devices a scan finds; a tap returns the device's address to
 * the caller under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	// A Bluetooth address is 17 characters long and ends each row
	private static final int ADDRESS_LENGTH = 17;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Back leaves without a device
		setResult(Activity.RESULT_CANCELED);

		mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView devicesListView = (ListView) findViewById(R.id.devices);
		devicesListView.setAdapter(mDevicesArrayAdapter);
		devicesListView.setOnItemClickListener(mDeviceClickListener);

		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
		{
			addDevice(device);
		}
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	// Each device is listed once, with its name and address
	private void addDevice(BluetoothDevice device)
	{
		String row = device.getName() + "\n" + device.getAddress();
		if (mDevicesArrayAdapter.getPosition(row) == -1)
		{
			mDevicesArrayAdapter.add(row);
		}
	}

	private final OnItemClickListener mDeviceClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Discovery slows down the connection, so it ends here
			mBtAdapter.cancelDiscovery();

			String row = mDevicesArrayAdapter.getItem(position);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - ADDRESS_LENGTH));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// Adds each device that the scan finds
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};
}
