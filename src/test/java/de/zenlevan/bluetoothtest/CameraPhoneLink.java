package de.zenlevan.bluetoothtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, shared by the start and the tests: Bluetooth on, the shutter sound known to
 * MediaPlayer, and the camera-phone stand-in joined to the app's Bluetooth socket.
 */
public abstract class CameraPhoneLink
{
	static final String CAMERA_PHONE_ADDRESS = "00:11:22:33:44:55";

	/** The app's insecure socket is the device's one socket of the test, which the host reaches. */
	@Implements(BluetoothDevice.class)
	public static class InsecureSocketShadow extends ShadowBluetoothDevice
	{
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
		{
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	/** Keeps the server socket the app listens on. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningShadow extends ShadowBluetoothAdapter
	{
		static BluetoothServerSocket serverSocket;

		@Implementation
		protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid)
		{
			return serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
		}
	}

	ActivityController<ConnectActivity> controller;
	ConnectActivity activity;
	CameraPhone phone;
	Camera camera = camera();

	static boolean shows(Activity activity, int viewId, int drawableId)
	{
		ImageView view = (ImageView) activity.findViewById(viewId);
		return view.getDrawable().getConstantState() == activity.getDrawable(drawableId).getConstantState();
	}

	boolean received(byte[] request)
	{
		return phone.getReceived().stream().anyMatch(r -> Arrays.equals(r, request));
	}

	int previewRequests()
	{
		return (int) phone.getReceived().stream().filter(r -> Arrays.equals(r, Constants.PREVIEW_REQ)).count();
	}

	/** The camera phone calls the started app; returns once a preview frame is shown. */
	void connected()
	{
		startApp();
		phone = callApp(cameraPhoneDevice("Camera phone"), camera);
		waitFor(() -> activity.cameraPic.getDrawable() != null);
	}

	Dialog showOptions()
	{
		activity.buttonOptions.performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	void touchUp(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void bluetoothOnAndSoundKnown()
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://de.zenlevan.bluetoothtest/" + R.raw.camera_shutter),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static void store(String file, Object object) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(file, 0)))
		{
			out.writeObject(object);
		}
	}

	/** Bluetooth on, ConnectActivity started and resumed. */
	void startApp()
	{
		bluetoothOnAndSoundKnown();
		controller = Robolectric.buildActivity(ConnectActivity.class).setup();
		activity = controller.get();
	}

	static BluetoothDevice cameraPhoneDevice(String name)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAMERA_PHONE_ADDRESS);
		shadowOf(device).setName(name);
		return device;
	}

	/** A camera with three picture sizes, four flash modes, zoom up to 10 and exposure -4..4. */
	static Camera camera()
	{
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("picture-size-values", "4000x3000,1920x1080,640x480");
		parameters.setPictureSize(4000, 3000);
		parameters.set("flash-mode-values", "off,auto,on,torch");
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		parameters.setZoom(2);
		parameters.set("min-exposure-compensation", "-4");
		parameters.set("max-exposure-compensation", "4");
		parameters.setExposureCompensation(1);
		camera.setParameters(parameters);
		return camera;
	}

	/** The camera phone on the far end of a socket: it reads what the app writes and feeds what the app reads. */
	static CameraPhone join(BluetoothSocket socket, Camera camera)
	{
		CameraPhone phone = new CameraPhone(camera, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		phone.start();
		return phone;
	}

	/** The camera phone connects to the listening app. */
	static CameraPhone callApp(BluetoothDevice device, Camera camera)
	{
		return join(shadowOf(ListeningShadow.serverSocket).deviceConnected(device), camera);
	}

	/** The socket that the app's outgoing connection uses. */
	static BluetoothSocket outgoingSocket(BluetoothDevice device) throws IOException
	{
		return device.createRfcommSocketToServiceRecord(null);
	}

	/** Lets the main looper and its clock run until the condition holds. */
	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
