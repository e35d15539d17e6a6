/*
 * Stand-in for the camera phone, the second phone that runs the camera side of the byte protocol.
 * It is no rebuild of that app: it holds an android.hardware.Camera (Robolectric's ShadowCamera
 * under the host) and the two ends of a Bluetooth socket, reads each request on a thread of its
 * own, applies it to the camera's parameters and answers through CamParams, CamActualParams and
 * CamHistoricParams. Preview frames are small JPEGs drawn from a Bitmap.
 */
package de.zenlevan.bluetoothtest;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraPhone implements Runnable
{
	private static final int PREVIEW_WIDTH = 64;

	private final Camera camera;
	private final DataInputStream requests;
	private final OutputStream answers;
	// Every request received, marker and payload
	private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	private int frames;

	public CameraPhone(Camera camera, InputStream requests, OutputStream answers)
	{
		this.camera = camera;
		this.requests = new DataInputStream(requests);
		this.answers = answers;
	}

	public void start()
	{
		Thread thread = new Thread(this, "camera phone");
		thread.setDaemon(true);
		thread.start();
	}

	public List<byte[]> getReceived()
	{
		synchronized (received)
		{
			return new ArrayList<byte[]>(received);
		}
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				byte[] marker = new byte[Constants.MARKER_BYTE_SIZE];
				requests.readFully(marker);
				answer(marker);
			}
		}
		catch (IOException e)
		{
			// the app has gone
		}
	}

	private void answer(byte[] marker) throws IOException
	{
		Camera.Parameters parameters = camera.getParameters();
		ByteBuffer payload = ByteBuffer.allocate(8);
		byte[] answer;
		if (Arrays.equals(marker, Constants.CAMERA_PARAMS_REQ))
		{
			answer = new CamParams(camera).getParamsBytes();
		}
		else if (Arrays.equals(marker, Constants.ACTUAL_PARAMS_REQ))
		{
			answer = new CamActualParams(camera, picSizeNumber(parameters)).getActualParamsBytes();
		}
		else if (Arrays.equals(marker, Constants.HISTORIC_PARAMS_SET_REQ))
		{
			payload.putShort(requests.readShort()).putShort(requests.readShort());
			setPictureSize(parameters, payload.getShort(0));
			parameters.setFlashMode(Constants.FLASH_MODI.get(payload.getShort(2)));
			camera.setParameters(parameters);
			answer = new CamHistoricParams(flashMode(parameters), picSizeNumber(parameters)).getHistoricParamsBytesAcknowledge();
		}
		else if (Arrays.equals(marker, Constants.PREVIEW_REQ))
		{
			answer = previewFrame(parameters);
		}
		else if (Arrays.equals(marker, Constants.TRIGGER_REQ))
		{
			camera.takePicture(null, null, null);
			answer = Constants.TRIGGER_ACK;
		}
		else if (Arrays.equals(marker, Constants.FOCUS_AREA_SET_REQ))
		{
			payload.putInt(requests.readInt()).putInt(requests.readInt());
			int x = payload.getInt(0);
			int y = payload.getInt(4);
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(new android.graphics.Rect(
					x - Constants.FOCUS_AREA_HALF_WIDTH, y - Constants.FOCUS_AREA_HALF_HEIGHT,
					x + Constants.FOCUS_AREA_HALF_WIDTH, y + Constants.FOCUS_AREA_HALF_HEIGHT), 1000)));
			camera.setParameters(parameters);
			answer = Constants.FOCUS_AREA_SET_ACK;
		}
		else if (Arrays.equals(marker, Constants.ACTUAL_PIC_SIZE_CHANGE_REQ))
		{
			payload.putShort(requests.readShort());
			setPictureSize(parameters, payload.getShort(0));
			camera.setParameters(parameters);
			answer = withPayload(Constants.ACTUAL_PIC_SIZE_SET_ACK, ByteBuffer.allocate(2).putShort(picSizeNumber(parameters)));
		}
		else if (Arrays.equals(marker, Constants.ACTUAL_ZOOM_CHANGE_REQ))
		{
			payload.putInt(requests.readInt());
			parameters.setZoom(payload.getInt(0));
			camera.setParameters(parameters);
			answer = withPayload(Constants.ACTUAL_ZOOM_SET_ACK, ByteBuffer.allocate(4).putInt(parameters.getZoom()));
		}
		else if (Arrays.equals(marker, Constants.ACTUAL_FLASH_MODE_CHANGE_REQ))
		{
			payload.putShort(requests.readShort());
			parameters.setFlashMode(Constants.FLASH_MODI.get(payload.getShort(0)));
			camera.setParameters(parameters);
			answer = withPayload(Constants.ACTUAL_FLASH_MODE_SET_ACK, ByteBuffer.allocate(2).putShort(flashMode(parameters)));
		}
		else if (Arrays.equals(marker, Constants.ACTUAL_EXPOSURE_COMPENSATION_CHANGE_REQ))
		{
			payload.putInt(requests.readInt());
			parameters.setExposureCompensation(payload.getInt(0));
			camera.setParameters(parameters);
			answer = withPayload(Constants.ACTUAL_EXPOSURE_COMPENSATION_SET_ACK, ByteBuffer.allocate(4).putInt(parameters.getExposureCompensation()));
		}
		else
		{
			throw new IOException("unknown request " + Arrays.toString(marker));
		}
		received.add(withPayload(marker, payload));
		answers.write(answer);
		answers.flush();
	}

	// A message: the marker, then what the payload buffer holds so far
	static byte[] withPayload(byte[] marker, ByteBuffer payload)
	{
		byte[] message = Arrays.copyOf(marker, marker.length + payload.position());
		System.arraycopy(payload.array(), 0, message, marker.length, payload.position());
		return message;
	}

	private static short picSizeNumber(Camera.Parameters parameters)
	{
		return (short) parameters.getSupportedPictureSizes().indexOf(parameters.getPictureSize());
	}

	private static short flashMode(Camera.Parameters parameters)
	{
		return (short) Constants.FLASH_MODI.indexOf(parameters.getFlashMode());
	}

	private static void setPictureSize(Camera.Parameters parameters, short picSizeNumber)
	{
		Camera.Size size = parameters.getSupportedPictureSizes().get(picSizeNumber);
		parameters.setPictureSize(size.width, size.height);
	}

	// A JPEG in the picture size's aspect ratio, a little brighter with each frame, then the end
	// marker
	private byte[] previewFrame(Camera.Parameters parameters) throws IOException
	{
		Camera.Size size = parameters.getPictureSize();
		Bitmap bitmap = Bitmap.createBitmap(PREVIEW_WIDTH, PREVIEW_WIDTH * size.height / size.width, Bitmap.Config.ARGB_8888);
		frames++;
		bitmap.eraseColor(Color.rgb(40, 90, (frames * 16) % 256));
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, frame);
		frame.write(Constants.PREVIEW_DONE);
		return frame.toByteArray();
	}
}
