package de.zenlevan.bluetoothtest;

import static de.zenlevan.bluetoothtest.CameraPhoneLink.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

/** The jobs of the app, each through ConnectActivity as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectActivityTest
{
	static boolean shows(Activity activity, int viewId, int drawableId)
	{
		ImageView view = (ImageView) activity.findViewById(viewId);
		return view.getDrawable().getConstantState() == activity.getDrawable(drawableId).getConstantState();
	}

	@Test
	public void startOpensTheMainScreenKeepsTheScreenOnAndHoldsAWakeLock()
	{
		ConnectActivity activity = startApp();

		for (int id : new int[] {R.id.buttonTest, R.id.buttonOptions, R.id.buttonTrigger, R.id.cameraPicture,
				R.id.picSizeSpinner, R.id.flashModeSpinner, R.id.zoomSlider, R.id.exposureCompensationSlider})
		{
			View view = activity.findViewById(id);
			assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		}
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shows(activity, R.id.buttonTest, R.drawable.button_get_devices_connecting_5));
	}
}
