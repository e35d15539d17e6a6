/*
 * Drives ConnectActivity end to end under Robolectric, the way a person uses it. The tests cover
 * starting with and without Bluetooth, choosing a device through DeviceListActivity, accepting a
 * call from the camera phone, the first exchange of parameters, preview frames, the trigger, focus
 * taps, the controls, the options and info dialogs, and the ways a connection ends. Most tests
 * call connected(), which starts the app and lets a CameraPhone thread call it, then use waitFor()
 * until the phone has received a request or a view has changed. History and settings reach a new
 * start either through files written by store() or through an earlier activity that has been
 * destroyed.
 */
package de.zenlevan.bluetoothtest;

import static de.zenlevan.bluetoothtest.CameraPhone.withPayload;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the app, each through ConnectActivity as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectActivityTest extends CameraPhoneLink
{
	@Test
	public void startOpensTheMainScreenKeepsTheScreenOnAndHoldsAWakeLock()
	{
		startApp();

		// Each of these eight views must be laid out, visible and of non-zero size.
		for (int id : new int[] {R.id.buttonTest, R.id.buttonOptions, R.id.buttonTrigger, R.id.cameraPicture,
				R.id.picSizeSpinner, R.id.flashModeSpinner, R.id.zoomSlider, R.id.exposureCompensationSlider})
		{
			View view = activity.findViewById(id);
			assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		}
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void withoutBluetoothTheAppSaysSoAndCloses()
	{
		// With the adapter reporting no Bluetooth only create() is run, because the activity
		// finishes at once.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = Robolectric.buildActivity(ConnectActivity.class).create().get();

		assertEquals(activity.getString(R.string.bt_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** Starts the app with Bluetooth off and a device to connect to; returns the app's request to switch it on. */
	IntentForResult askedToEnableBluetooth() throws IOException
	{
		// A stored history with one device gives the app something to connect to once Bluetooth is
		// on.
		store("adresses.dat", new ArrayList<>(Arrays.asList(CAMERA_PHONE_ADDRESS)));
		store("names.dat", new ArrayList<>(Arrays.asList("Camera phone")));
		store("params.dat", new ArrayList<>(Arrays.asList(new CamHistoricParams((short) 1, (short) 0))));
		store("auto.dat", 0);
		bluetoothOnAndSoundKnown();
		// Bluetooth is switched off after bluetoothOnAndSoundKnown(), so the shutter sound stays
		// registered.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		controller = Robolectric.buildActivity(ConnectActivity.class).setup();
		activity = controller.get();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void bluetoothThatIsOffIsAskedForAndARefusalCloses() throws IOException
	{
		IntentForResult asked = askedToEnableBluetooth();

		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		assertEquals(Constants.REQUEST_ENABLE_BT, asked.requestCode);
		// Refusing the request shows a toast and finishes the activity.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothSwitchedOnAtTheAppsRequestSetsUpTheConnection() throws IOException
	{
		IntentForResult asked = askedToEnableBluetooth();

		// The adapter is on before the OK result arrives. The pause and resume that follow run
		// onResume() again, where the app sets up listening.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connecting_5));
	}

	@Test
	public void theConnectButtonListsDevicesAndConnectsToTheChosenOne() throws IOException
	{
		startApp();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice first = adapter.getRemoteDevice("00:00:00:00:00:01");
		BluetoothDevice second = cameraPhoneDevice("Camera phone");
		// Two bonded devices are listed. The phone is joined to the device's outgoing socket
		// before the click, so the app's connect finds the far end ready.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
		phone = join(outgoingSocket(second), camera);

		activity.findViewById(R.id.buttonTest).performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Constants.REQUEST_CONNECT_DEVICE, started.requestCode);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:00:00:00:00:03"));
		list.sendBroadcast(found);
		// The same found device is broadcast twice but listed once, giving three rows: two bonded
		// devices and the one found.
		list.sendBroadcast(found);
		ShadowLooper.idleMainLooper();
		ListView devices = (ListView) list.findViewById(R.id.devices);
		assertEquals(3, devices.getCount());
		// The bonded set has no fixed order, so the row is chosen by its ending address.
		int position = ((String) devices.getItemAtPosition(0)).endsWith(CAMERA_PHONE_ADDRESS) ? 0 : 1;
		devices.performItemClick(null, position, 0);
		assertTrue(list.isFinishing());
		// The list's result code and intent are handed to the main activity as the result of its
		// request.
		shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// The camera parameter request is the app's first message once connected.
		waitFor(() -> received(Constants.CAMERA_PARAMS_REQ));
		assertTrue(shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connected));
	}

	@Test
	public void leavingTheDeviceListWithoutAChoiceConnectsNothingAndEndsTheScan()
	{
		startApp();

		activity.findViewById(R.id.buttonTest).performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup();
		// The list starts a scan on create; back returns RESULT_CANCELED, and destroy cancels the
		// scan.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		list.get().onBackPressed();
		list.pause().stop().destroy();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		shadowOf(activity).receiveResult(started.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		ShadowLooper.idleMainLooper();
		// No device is chosen, so the app keeps listening.
		assertTrue(shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connecting_5));
	}

	@Test
	public void aConnectionThatTheCameraPhoneStartsIsAccepted()
	{
		startApp();
		assertTrue(shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connecting_5));

		phone = callApp(cameraPhoneDevice("Camera phone"), camera);
		// Waiting for the second request means the answer to the first was read; the first request
		// must be the camera parameter request.
		waitFor(() -> received(Constants.ACTUAL_PARAMS_REQ));
		assertTrue(shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connected));
		assertArrayEquals(Constants.CAMERA_PARAMS_REQ, phone.getReceived().get(0));
	}

	@Test
	public void theFirstExchangeFillsTheControlsAndStartsThePreview()
	{
		connected();

		Spinner sizes = activity.picSizeSpinner;
		assertEquals(3, sizes.getCount());
		View size = sizes.getAdapter().getView(1, null, sizes);
		// 1920 x 1080 is 2,073,600 pixels, shown as 2.1 Mp, with the ratio reduced to 16 : 9. The
		// drop-down row shows the raw dimensions.
		assertEquals("2.1 Mp", ((TextView) size.findViewById(R.id.textMp)).getText().toString());
		assertEquals("16 : 9", ((TextView) size.findViewById(R.id.textRatio)).getText().toString());
		assertEquals("1920 : 1080", ((TextView) sizes.getAdapter().getDropDownView(1, null, sizes)).getText().toString());
		Spinner flash = activity.flashModeSpinner;
		assertEquals(4, flash.getCount());
		// Flash auto is code 1, at position 1 among the four modes.
		assertEquals(1, flash.getSelectedItemPosition());
		assertEquals(activity.getString(R.string.flash_torch), ((TextView) flash.getAdapter().getDropDownView(3, null, flash)).getText().toString());
		assertEquals(10, activity.zoomSlider.getMax());
		assertEquals(2, activity.zoomSlider.getProgress());
		// Exposure -4..4 becomes a slider of 0..8, and the current value 1 sits at 1 - (-4) = 5.
		assertEquals(8, activity.exposureCompensationSlider.getMax());
		assertEquals(5, activity.exposureCompensationSlider.getProgress());
		assertEquals(Arrays.asList(CAMERA_PHONE_ADDRESS), activity.historicBluetoothAdresses);
	}

	@Test
	public void aKnownDeviceFirstGetsItsStoredPictureSizeAndFlashMode()
	{
		connected();
		// The first session stores the phone with picture size 0 and flash code 1. The camera is
		// then changed to 640x480 and torch before the second connection.
		controller.pause().stop().destroy();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureSize(640, 480);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);

		connected();
		List<byte[]> received = phone.getReceived();
		// On the second connection the third request restores the stored size 0 and flash 1, ahead
		// of the first preview request, and the camera is back at 4000x3000.
		assertArrayEquals(withPayload(Constants.HISTORIC_PARAMS_SET_REQ, ByteBuffer.allocate(4).putShort((short) 0).putShort((short) 1)), received.get(2));
		assertArrayEquals(Constants.PREVIEW_REQ, received.get(3));
		assertEquals(0, activity.picSizeSpinner.getSelectedItemPosition());
		assertEquals(1, activity.flashModeSpinner.getSelectedItemPosition());
		assertEquals("4000x3000", camera.getParameters().get("picture-size"));
	}

	@Test
	public void previewFramesAreShownTurnedWithTheirAspectRatioAndTheNextIsAskedFor()
	{
		startApp();
		activity.mOrientation = 300;
		phone = callApp(cameraPhoneDevice("Camera phone"), camera);
		waitFor(() -> activity.cameraPic.getDrawable() != null);

		// a 64 x 48 frame turned by 90 degrees in a view 320 wide
		assertEquals(48, activity.cameraPic.getDrawable().getIntrinsicWidth());
		// The turned frame is 48 wide and 64 high, so the view's height is 320 * 64 / 48 = 426 in
		// integer arithmetic.
		assertEquals(320 * 64 / 48, activity.cameraPic.getLayoutParams().height);
		// Each frame shown leads to another request; three requests show that the loop keeps
		// going.
		waitFor(() -> previewRequests() >= 3);
	}

	@Test
	public void theTriggerTakesAPhotoAfterTheShutterDelayAndAcknowledgesIt()
	{
		connected();
		// All three acknowledgements are switched on with a 2000 ms shutter delay and no
		// auto-connect device.
		activity.onFinishOptionsDialog(new OptionsSetting(activity.historicDeviceNames, activity.historicBluetoothAdresses, -1,
				(byte) (OptionsSetting.TRIGGERACKNOWL_SOUND | OptionsSetting.TRIGGERACKNOWL_VIBRATION | OptionsSetting.TRIGGERACKNOWL_MSG), 2000));

		long pushed = SystemClock.uptimeMillis();
		activity.buttonTrigger.performClick();
		waitFor(() -> received(Constants.TRIGGER_REQ));
		// waitFor() moves the looper clock forward, so uptimeMillis shows that the trigger request
		// went out only after the delay.
		assertTrue(SystemClock.uptimeMillis() - pushed >= 2000);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(activity.getString(R.string.photo_taken_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.triggerAckSound).getState());
		// The vibration acknowledgement lasts 500 ms.
		assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void aTapOnThePreviewSetsTheFocusAreaAndMarksItForAMoment()
	{
		connected();

		// the picture is 320 x 240 below the 64 px connect button
		touchUp(activity.cameraPic, 80, 60);
		assertEquals(new Rect(64, 112, 96, 136), activity.focusAreaMarkerView.rect);
		// The tap is mapped into -1000..1000 on each axis: 80 / 320 * 2000 - 1000 = -500 and 60 /
		// 240 * 2000 - 1000 = -500.
		waitFor(() -> received(withPayload(Constants.FOCUS_AREA_SET_REQ, ByteBuffer.allocate(8).putInt(-500).putInt(-500))));
		// After 1.5 s the marker is cleared.
		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(activity.focusAreaMarkerView.rect.isEmpty());
	}

	@Test
	public void theZoomSliderSetsTheZoom()
	{
		connected();

		// top is max: 10 - 10 * 50 / 200
		touchUp(activity.zoomSlider, 5, 50);
		// The worked value of 7.5 is sent as 8, and the CameraPhone applies it to the camera.
		waitFor(() -> activity.zoomSlider.getProgress() == 8);
		assertTrue(received(withPayload(Constants.ACTUAL_ZOOM_CHANGE_REQ, ByteBuffer.allocate(4).putInt(8))));
		assertEquals(8, camera.getParameters().getZoom());
	}

	@Test
	public void choosingAPictureSizeSetsIt()
	{
		connected();

		activity.picSizeSpinner.setSelection(2);
		waitFor(() -> received(withPayload(Constants.ACTUAL_PIC_SIZE_CHANGE_REQ, ByteBuffer.allocate(2).putShort((short) 2))));
		// The spinner position and actualPicSizeNumber follow the acknowledgement; the camera now
		// holds 640x480.
		waitFor(() -> activity.actualPicSizeNumber == 2);
		assertEquals("640x480", camera.getParameters().get("picture-size"));
		assertEquals(2, activity.picSizeSpinner.getSelectedItemPosition());
	}

	@Test
	public void choosingAFlashModeSetsIt()
	{
		connected();

		activity.flashModeSpinner.setSelection(3);
		waitFor(() -> received(withPayload(Constants.ACTUAL_FLASH_MODE_CHANGE_REQ, ByteBuffer.allocate(2).putShort((short) 3))));
		// Position 3 is torch with code 3; the camera and the spinner follow once it is
		// acknowledged.
		waitFor(() -> activity.actualFlashMode == 3);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(3, activity.flashModeSpinner.getSelectedItemPosition());
	}

	@Test
	public void theExposureSliderSetsTheExposureCompensation()
	{
		connected();

		// the top of the slider: progress 8 of 8, the camera's minimum -4 added
		touchUp(activity.exposureCompensationSlider, 5, 0);
		// Progress 8 plus the minimum -4 is sent as 4.
		waitFor(() -> received(withPayload(Constants.ACTUAL_EXPOSURE_COMPENSATION_CHANGE_REQ, ByteBuffer.allocate(4).putInt(4))));
		waitFor(() -> activity.exposureCompensationSlider.getProgress() == 8);
		assertEquals(4, camera.getParameters().getExposureCompensation());
	}

	@Test
	public void theOptionsDialogAppliesOnOkAndDropsOnCancel()
	{
		connected();

		Dialog options = showOptions();
		assertEquals(activity.getString(R.string.options), shadowOf(options).getTitle());
		ListView devices = (ListView) options.findViewById(R.id.knownDevicesList);
		assertEquals("Camera phone", ((TextView) devices.getChildAt(0).findViewById(R.id.tvDeviceName)).getText().toString());
		// The first row's auto-connect button makes that device index 0.
		devices.getChildAt(0).findViewById(R.id.btnAutoConnect).performClick();
		((CheckBox) options.findViewById(R.id.checkboxSound)).setChecked(false);
		((CheckBox) options.findViewById(R.id.checkboxToast)).setChecked(true);
		NumberPicker delay = (NumberPicker) options.findViewById(R.id.shutterDelayPicker);
		// The picker value 3 becomes a delay of 3000 ms.
		shadowOf(delay).getOnValueChangeListener().onValueChange(delay, 0, 3);
		options.findViewById(R.id.btnOk).performClick();
		assertEquals(0, activity.autoConnectDeviceIndex);
		// With sound off and the toast on, the message flag is the only acknowledgement left.
		assertEquals(OptionsSetting.TRIGGERACKNOWL_MSG, activity.triggerAck);
		assertEquals(3000, activity.shutterDelay);

		options = showOptions();
		devices = (ListView) options.findViewById(R.id.knownDevicesList);
		devices.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		((CheckBox) options.findViewById(R.id.checkboxVibration)).setChecked(true);
		// Cancel drops this second dialog's delete and vibration change, and the values set
		// earlier remain.
		options.findViewById(R.id.btnCancel).performClick();
		assertEquals(0, activity.autoConnectDeviceIndex);
		assertEquals(OptionsSetting.TRIGGERACKNOWL_MSG, activity.triggerAck);
		assertEquals(Arrays.asList("Camera phone"), activity.historicDeviceNames);
	}

	@Test
	public void optionsHistoryAndSettingsAreKeptAndTheAutoConnectDeviceIsConnectedOnStart() throws IOException
	{
		connected();
		activity.flashModeSpinner.setSelection(3);
		waitFor(() -> activity.actualFlashMode == 3);
		// Auto-connect is set to index 0, the acknowledgement to 2 and the delay to 4000 ms.
		activity.onFinishOptionsDialog(new OptionsSetting(activity.historicDeviceNames, activity.historicBluetoothAdresses, 0, (byte) 2, 4000));
		// back in front, the connection in use stays
		controller.pause().stop().restart().resume();
		// Preview requests keep coming after the restart, so the link was not rebuilt.
		int frames = previewRequests();
		waitFor(() -> previewRequests() > frames);
		controller.pause().stop().destroy();

		// The phone is ready on the outgoing socket before the start, because the auto-connect
		// device is called out to on start.
		phone = join(outgoingSocket(cameraPhoneDevice("Camera phone")), camera);
		startApp();
		// The restored flash mode is 3, the mode chosen in the previous session.
		waitFor(() -> received(withPayload(Constants.HISTORIC_PARAMS_SET_REQ, ByteBuffer.allocate(4).putShort((short) 0).putShort((short) 3))));
		assertEquals(2, activity.triggerAck);
		assertEquals(4000, activity.shutterDelay);
		assertEquals(Arrays.asList("Camera phone"), activity.historicDeviceNames);
	}

	@Test
	public void theInfoDialogShowsThePrivacyInformationAndCloses()
	{
		startApp();

		activity.findViewById(R.id.buttonInfo).performClick();
		ShadowLooper.idleMainLooper();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(activity.getString(R.string.info), shadowOf(info).getTitle());
		// The info dialog's OK button dismisses it.
		info.findViewById(R.id.btnOk2).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(info.isShowing());
	}

	@Test
	public void aFailedConnectionIsToldAndTheAppListensAgain() throws IOException
	{
		startApp();
		BluetoothSocket socket = outgoingSocket(cameraPhoneDevice("Camera phone"));
		// connect() blocks until the socket is closed and then throws this exception.
		shadowOf(socket).blockConnect();
		shadowOf(socket).setConnectException(new IOException("page timeout"));

		activity.findViewById(R.id.buttonTest).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, CAMERA_PHONE_ADDRESS));
		ShadowLooper.idleMainLooper();
		// While the attempt is under way the connect button's animation runs.
		assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.buttonTest)).getDrawable()).isRunning());
		// Closing the socket releases the blocked connect with its exception. The app then shows
		// unable_to_connect and returns to listening.
		socket.close();
		waitFor(() -> shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connecting_5));
		assertEquals(activity.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLostConnectionIsToldAndTheAppListensAgain() throws IOException
	{
		startApp();
		BluetoothSocket socket = shadowOf(ListeningShadow.serverSocket).deviceConnected(cameraPhoneDevice("Camera phone"));
		waitFor(() -> shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connected));

		// Closing the feeder ends the app's input stream, so its read sees the end. The app shows
		// connection_lost and listens again.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor(() -> shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connecting_5));
		assertEquals(activity.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
	}
}
