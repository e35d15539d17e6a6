/*
 * Runs the app under Robolectric against the camera phone that CameraPhoneLink provides, and waits
 * until previewRequests() is above five. It then draws the activity's decor view into a bitmap,
 * writes it to target/screen.png and prints every request the phone received, each with its
 * Constants name and payload bytes.
 */
package de.zenlevan.bluetoothtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the host does (mvn -q test -Dtest=StartApp): Bluetooth on, the camera
 * phone paired and calling the listening app, a few preview frames, the screen written to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends CameraPhoneLink
{
	@Test
	public void start() throws Exception
	{
		connected();
		waitFor(() -> previewRequests() > 5);

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current width and height, and the NATIVE graphics mode
		// lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
		System.out.println("The camera phone received:");
		for (byte[] request : phone.getReceived())
			System.out.println("  " + name(request) + " " + Arrays.toString(Arrays.copyOfRange(request, Constants.MARKER_BYTE_SIZE, request.length)));
		// Takes the activity through pause, stop and destroy, in that order.
		controller.pause().stop().destroy();
	}

	private static String name(byte[] request) throws IllegalAccessException
	{
		// Returns the name of the first byte[] constant that getFields lists whose bytes equal the
		// first MARKER_BYTE_SIZE bytes of the request; get(null) reads each field as a static
		// field, other constants are skipped, and "?" means that no marker matched.
		for (Field field : Constants.class.getFields())
			if (field.get(null) instanceof byte[] && Arrays.equals((byte[]) field.get(null), Arrays.copyOf(request, Constants.MARKER_BYTE_SIZE)))
				return field.getName();
		return "?";
	}
}
