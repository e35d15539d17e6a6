package de.zenlevan.bluetoothtest;

import static de.zenlevan.bluetoothtest.CameraPhoneLink.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the host does (mvn -q test -Dtest=StartApp): Bluetooth on, the camera
 * phone paired and calling the listening app, a few preview frames, the screen written to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		bluetoothOnAndSoundKnown();
		ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
		ConnectActivity activity = controller.get();
		CameraPhone phone = callApp(cameraPhoneDevice("Camera phone"), camera());
		ImageView picture = (ImageView) activity.findViewById(R.id.cameraPicture);
		waitFor(() -> picture.getDrawable() != null && phone.getReceived().size() > 8);

		View screen = activity.getWindow().getDecorView();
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
			System.out.println("  " + name(request) + " " + Arrays.toString(Arrays.copyOfRange(request, 6, request.length)));
		controller.pause().stop().destroy();
	}

	private static String name(byte[] request) throws IllegalAccessException
	{
		for (Field field : Constants.class.getFields())
			if (field.get(null) instanceof byte[] && Arrays.equals((byte[]) field.get(null), Arrays.copyOf(request, 6)))
				return field.getName();
		return "?";
	}
}
