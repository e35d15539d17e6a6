/*
 * Pins down the edge rules of ConnectActivity's protocol and input handling. Some tests use the
 * CameraPhone thread started by connected(); others drive the socket by hand, reading each request
 * from the app's output sink and writing canned answers into its input feeder, so that a frame or
 * an acknowledgement can be cut at any byte. Still others set the activity's pending-request
 * fields directly or dispatch touches at worked-out coordinates, then check the requests sent and
 * the view geometry.
 */
package de.zenlevan.bluetoothtest;

import static de.zenlevan.bluetoothtest.CameraPhone.withPayload;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules that ConnectActivity's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectActivityRulesTest extends CameraPhoneLink
{
	/**
	 * fromApp yields the bytes the app writes; toApp feeds the bytes the app will read.
	 */
	InputStream fromApp;
	OutputStream toApp;

	/** Plays the camera phone by hand up to the first preview request. */
	void connectedByHand() throws IOException
	{
		startApp();
		BluetoothSocket socket = shadowOf(ListeningShadow.serverSocket).deviceConnected(cameraPhoneDevice("Camera phone"));
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
		// The app asks for the camera parameters first and the actual parameters second, each
		// answered here in turn. The preview request that follows is left unanswered, so the app
		// waits for a frame.
		answer(Constants.CAMERA_PARAMS_REQ, new CamParams(camera).getParamsBytes());
		answer(Constants.ACTUAL_PARAMS_REQ, new CamActualParams(camera, (short) 0).getActualParamsBytes());
		expect(Constants.PREVIEW_REQ);
	}

	void expect(byte[] request) throws IOException
	{
		// Waits until the whole request is buffered, so the single read() below returns all of it.
		waitFor(() -> available() >= request.length);
		byte[] read = new byte[request.length];
		assertEquals(request.length, fromApp.read(read));
		assertArrayEquals(request, read);
	}

	int available()
	{
		try
		{
			return fromApp.available();
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	void answer(byte[] request, byte[] answer) throws IOException
	{
		expect(request);
		toApp.write(answer);
	}

	static MotionEvent twoFingers(long down, long time, int action, float left, float right)
	{
		// Pointer 0 keeps the default id 0 and pointer 1 gets id 1; both lie on y = 100 at the
		// given x values.
		PointerProperties[] properties = {new PointerProperties(), new PointerProperties()};
		PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
		properties[1].id = 1;
		coords[0].x = left;
		coords[1].x = right;
		coords[0].y = coords[1].y = 100;
		// After the pointers come metaState 0, buttonState 0, x and y precision 1, then deviceId,
		// edgeFlags, source and flags, all 0.
		return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void eachRoundSendsOneRequestInPriorityOrderAndKeepsTheOthers()
	{
		connected();

		// Four pending requests are set at once. The exposure request is sent last, so once it has
		// arrived all four have gone out.
		activity.exposureCompensationChangeRequested = new int[] {-2};
		activity.flashModeChangeRequested = 2;
		activity.zoomChangeRequestedSeekBar = 5;
		activity.picSizeChangeRequested = 1;
		byte[] exposure = withPayload(Constants.ACTUAL_EXPOSURE_COMPENSATION_CHANGE_REQ, ByteBuffer.allocate(4).putInt(-2));
		waitFor(() -> received(exposure));
		List<byte[]> received = phone.getReceived();
		// Finds the first request whose byte 5 matches the picture-size request's byte 5. The next
		// three must follow it directly in the order size, zoom, flash, exposure, one request per
		// round.
		int first = received.indexOf(received.stream().filter(r -> r[5] == Constants.ACTUAL_PIC_SIZE_CHANGE_REQ[5]).findFirst().get());
		assertArrayEquals(withPayload(Constants.ACTUAL_PIC_SIZE_CHANGE_REQ, ByteBuffer.allocate(2).putShort((short) 1)), received.get(first));
		assertArrayEquals(withPayload(Constants.ACTUAL_ZOOM_CHANGE_REQ, ByteBuffer.allocate(4).putInt(5)), received.get(first + 1));
		assertArrayEquals(withPayload(Constants.ACTUAL_FLASH_MODE_CHANGE_REQ, ByteBuffer.allocate(2).putShort((short) 2)), received.get(first + 2));
		assertArrayEquals(exposure, received.get(first + 3));
	}

	@Test
	public void aPinchAndTheSlidersAskForValuesWithinTheirRanges()
	{
		connected();

		// fingers 360 px apart pinched to 180: factor 0.5 takes 2 - 10 * (1 / 0.5 - 1) * 0.33 below 0
		long down = SystemClock.uptimeMillis();
		// The fingers start 360 px apart; six moves of 15 px from each side end them at 90 and
		// 270, which is 180 px apart.
		activity.cameraPic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 100, 0));
		activity.cameraPic.dispatchTouchEvent(twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 360));
		for (int step = 1; step <= 6; step++)
			activity.cameraPic.dispatchTouchEvent(twoFingers(down, down + 10 + 50 * step, MotionEvent.ACTION_MOVE, 15 * step, 360 - 15 * step));
		activity.cameraPic.dispatchTouchEvent(twoFingers(down, down + 400, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 270));
		activity.cameraPic.dispatchTouchEvent(MotionEvent.obtain(down, down + 410, MotionEvent.ACTION_UP, 90, 100, 0));
		// The negative zoom the pinch works out to is clamped to 0.
		waitFor(() -> received(withPayload(Constants.ACTUAL_ZOOM_CHANGE_REQ, ByteBuffer.allocate(4).putInt(0))));

		// above the top of the slider
		touchUp(activity.zoomSlider, 5, -100);
		// A touch above the slider asks for the camera's maximum zoom of 10.
		waitFor(() -> received(withPayload(Constants.ACTUAL_ZOOM_CHANGE_REQ, ByteBuffer.allocate(4).putInt(10))));
		// below the bottom of the exposure slider: the camera's minimum
		touchUp(activity.exposureCompensationSlider, 5, 1000);
		waitFor(() -> received(withPayload(Constants.ACTUAL_EXPOSURE_COMPENSATION_CHANGE_REQ, ByteBuffer.allocate(4).putInt(-4))));
	}

	@Test
	public void theFlashSpinnerShowsAndAsksForTheModesThatACameraWithoutAutoHas()
	{
		// This camera lacks auto, so the spinner lists off, on and torch, and the current mode on
		// appears at position 1.
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("flash-mode-values", "off,on,torch");
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		camera.setParameters(parameters);
		connected();

		assertEquals(1, activity.flashModeSpinner.getSelectedItemPosition());
		activity.flashModeSpinner.setSelection(2);
		// Position 2 is torch, which is sent as code 3: the code of the mode, not its position.
		waitFor(() -> received(withPayload(Constants.ACTUAL_FLASH_MODE_CHANGE_REQ, ByteBuffer.allocate(2).putShort((short) 3))));
	}

	@Test
	public void theTapIsTurnedByTheDeviceOrientationAndTheMarkerTurnedBack()
	{
		connected();
		activity.mOrientation = 300;

		// The marker stays where the finger was, a 32 x 24 box centred on (80, 60 + 64). The focus
		// request is turned: the same tap without orientation asks for (-500, -500) in
		// ConnectActivityTest, and orientation 300 turns it to (-500, 500).
		touchUp(activity.cameraPic, 80, 60);
		assertEquals(new Rect(64, 112, 96, 136), activity.focusAreaMarkerView.rect);
		waitFor(() -> received(withPayload(Constants.FOCUS_AREA_SET_REQ, ByteBuffer.allocate(8).putInt(-500).putInt(500))));
	}

	@Test
	public void theFocusMarkerStaysInsideThePictureAtItsEdges()
	{
		// No connection is made; the marker alone is checked.
		startApp();

		// the picture spans 0..320 x 64..304
		touchUp(activity.cameraPic, 320, 240);
		// A 32 x 24 marker centred on the corner (320, 304) would stick out, so it is pushed in to
		// end at 320 and 304.
		assertEquals(new Rect(288, 280, 320, 304), activity.focusAreaMarkerView.rect);
		touchUp(activity.cameraPic, 0, 120);
		// At x 0 only the left side is pushed in to 0; vertically the marker stays centred on 120
		// + 64 = 184.
		assertEquals(new Rect(0, 172, 32, 196), activity.focusAreaMarkerView.rect);
	}

	@Test
	public void aPreviewChunkShorterThanAMarkerEndsTheFrame() throws IOException
	{
		connectedByHand();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40 x 30 JPEG followed by the PREVIEW_DONE marker forms one frame.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		jpeg.write(Constants.PREVIEW_DONE);
		byte[] frame = jpeg.toByteArray();

		// All but the last 3 bytes are sent. The app buffers them and shows nothing yet, because
		// the end marker is incomplete.
		toApp.write(frame, 0, frame.length - 3);
		waitFor(() -> activity.previewByteCollection.size() == frame.length - 3);
		assertNull(activity.cameraPic.getDrawable());
		// The last 3 bytes arrive as a chunk shorter than a marker and still complete the frame,
		// which is then shown and followed by the next request.
		toApp.write(frame, frame.length - 3, 3);
		expect(Constants.PREVIEW_REQ);
		assertEquals(40, activity.cameraPic.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void anAcknowledgeWithTooShortAPayloadKeepsTheValueInUse() throws IOException
	{
		connectedByHand();

		// The zoom acknowledgement is cut to 8 bytes. The app still moves on to the next preview
		// request, and the slider keeps the camera's zoom of 2.
		toApp.write(Arrays.copyOf(Constants.ACTUAL_ZOOM_SET_ACK, 8));
		expect(Constants.PREVIEW_REQ);
		assertEquals(2, activity.zoomSlider.getProgress());
	}

	@Test
	public void storedHistoryListsOfDifferentLengthsAreDroppedWithAutoConnectOff() throws IOException
	{
		// Two addresses, but one name and one set of parameters: lists of unequal length.
		store("adresses.dat", new ArrayList<>(Arrays.asList(CAMERA_PHONE_ADDRESS, "00:00:00:00:00:02")));
		store("names.dat", new ArrayList<>(Arrays.asList("Camera phone")));
		store("params.dat", new ArrayList<>(Arrays.asList(new CamHistoricParams((short) 1, (short) 1))));
		store("auto.dat", 0);

		startApp();
		// All three lists are dropped, and the stored auto-connect index 0 is ignored because no
		// device is left for it.
		assertTrue(activity.historicBluetoothAdresses.isEmpty() && activity.historicDeviceNames.isEmpty() && activity.historicParams.isEmpty());
		assertEquals(-1, activity.autoConnectDeviceIndex);
		assertTrue(shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connecting_5));
	}

	@Test
	public void aDeviceDeletedInTheOptionsLeavesTheRestOfTheHistoryForTheNextStart() throws IOException
	{
		// Two devices with matching names and parameters form a history whose lists agree.
		store("adresses.dat", new ArrayList<>(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:02")));
		store("names.dat", new ArrayList<>(Arrays.asList("first", "second")));
		store("params.dat", new ArrayList<>(Arrays.asList(new CamHistoricParams((short) 1, (short) 0), new CamHistoricParams((short) 3, (short) 2))));
		startApp();

		Dialog options = showOptions();
		((ListView) options.findViewById(R.id.knownDevicesList)).getChildAt(0).findViewById(R.id.btnDelete).performClick();
		options.findViewById(R.id.btnOk).performClick();
		// A full shutdown followed by startApp() reads the history back from the files.
		controller.pause().stop().destroy();

		startApp();
		assertEquals(Arrays.asList("second"), activity.historicDeviceNames);
		// Only the second device is left, with flash mode 3 and picture size number 2.
		assertEquals(3, activity.historicParams.get(0).getFlashMode());
		assertEquals(2, activity.historicParams.get(0).getPicSizeNumber());
	}
}
