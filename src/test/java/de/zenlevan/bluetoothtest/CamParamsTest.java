/*
 * Round-trips the camera side's messages: each is built from the camera that
 * CameraPhoneLink.camera() sets up, checked for its leading marker and parsed back with the app
 * side's constructor, so writing and reading must agree field by field. The second test covers a
 * flash mode with no known code, a camera without zoom and one without flash.
 */
package de.zenlevan.bluetoothtest;

import static org.junit.Assert.*;

import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera side's messages, built from a camera, read back on the app's side. */
@RunWith(RobolectricTestRunner.class)
public class CamParamsTest
{
	static byte[] payload(byte[] message, byte[] marker)
	{
		// Arrays.copyOf pads a message shorter than the marker with zeros, so such a message fails
		// this check instead of throwing.
		assertArrayEquals(marker, Arrays.copyOf(message, Constants.MARKER_BYTE_SIZE));
		return Arrays.copyOfRange(message, Constants.MARKER_BYTE_SIZE, message.length);
	}

	@Test
	public void theCamerasCapabilitiesAndSettingsComeBackTheSame()
	{
		Camera camera = CameraPhoneLink.camera();

		CamParams params = new CamParams(payload(new CamParams(camera).getParamsBytes(), Constants.CAMERA_PARAMS));
		// Sizes keep the camera's order, so index 1 is the second listed size, 1920x1080.
		assertEquals(3, params.getAvailableSizes().size());
		assertArrayEquals(new int[] {1920, 1080}, params.getAvailableSizes().get(1));
		assertArrayEquals(new short[] {0, 1, 2, 3}, params.getAvailableFlashModes());
		assertEquals(10, params.getMaxZoom());
		assertEquals(-4, params.getMinExposureCompensation());
		assertEquals(4, params.getMaxExposureCompensation());

		// The picture size number 2 is passed in; zoom 2, flash auto as code 1 and exposure 1 come
		// from the camera's current settings.
		CamActualParams actual = new CamActualParams(payload(new CamActualParams(camera, (short) 2).getActualParamsBytes(), Constants.ACTUAL_PARAMS));
		assertEquals(2, actual.getPicSizeNumber());
		assertEquals(2, actual.getZoom());
		assertEquals(1, actual.getFlashMode());
		assertEquals(1, actual.getExposureCompensation());

		// The historic part carries only the picture size number and the flash mode.
		CamHistoricParams historic = new CamHistoricParams(payload(actual.getHistoricParamsPart().getHistoricParamsBytesAcknowledge(), Constants.HISTORIC_PARAMS_SET_ACK));
		assertEquals(2, historic.getPicSizeNumber());
		assertEquals(1, historic.getFlashMode());
	}

	@Test
	public void aFlashModeOutsideTheListIsMinusOneAndSoIsTheZoomLimitWithoutZoomAndACameraWithoutFlashHasNoModes()
	{
		Camera camera = CameraPhoneLink.camera();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("flash-mode-values", "off,fill,red-eye");
		parameters.setFlashMode("fill");
		parameters.set("zoom-supported", "false");
		camera.setParameters(parameters);

		CamParams params = new CamParams(payload(new CamParams(camera).getParamsBytes(), Constants.CAMERA_PARAMS));
		// Codes follow the mode's name, not its place in the list: off stays 0, fill has no code
		// and becomes -1, red-eye gets 4.
		assertArrayEquals(new short[] {0, -1, 4}, params.getAvailableFlashModes());
		// Without zoom support the maximum zoom is reported as -1 rather than 0.
		assertEquals(-1, params.getMaxZoom());
		assertEquals(3, params.getAvailableSizes().size());
		// The current mode fill has no code either, so the actual flash mode is -1 too.
		assertEquals(-1, new CamActualParams(camera, (short) 0).getFlashMode());

		// a camera without flash
		parameters.remove("flash-mode-values");
		camera.setParameters(parameters);
		// With no flash list the modes come back as an empty array, not null.
		assertEquals(0, new CamParams(camera).getAvailableFlashModes().length);
	}
}
