/*
 * Robolectric tests for OptionsSetting: how it keeps the auto-connect index in step with the
 * known-device lists, how it sets and clears the acknowledgement bits, and what its Parcel form
 * carries. Each test starts from a new setting, so the tests share no state.
 */
package de.zenlevan.bluetoothtest;

import static org.junit.Assert.*;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsSettingTest
{
	/**
	 * Gives three known devices a, b and c with addresses 1, 2 and 3, the sound acknowledgement
	 * bit and a shutter delay of 2000, with the lists wrapped in ArrayList so they can be changed.
	 */
	static OptionsSetting threeDevices(int autoConnectDeviceIndex)
	{
		return new OptionsSetting(new ArrayList<>(Arrays.asList("a", "b", "c")), new ArrayList<>(Arrays.asList("1", "2", "3")),
				autoConnectDeviceIndex, OptionsSetting.TRIGGERACKNOWL_SOUND, 2000);
	}

	static OptionsSetting throughParcel(OptionsSetting setting)
	{
		Parcel parcel = Parcel.obtain();
		setting.writeToParcel(parcel, 0);
		// Rewinds to the start of the parcel; without this, createFromParcel would begin reading
		// at the end of what was just written.
		parcel.setDataPosition(0);
		return OptionsSetting.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void choosingTheAutoConnectDeviceAgainClearsIt()
	{
		OptionsSetting setting = threeDevices(-1);
		setting.setAutoConnectDeviceIndex(1);
		assertEquals(1, setting.getAutoConnectDeviceIndex());
		// Choosing index 1 a second time toggles it off, so the result is -1, meaning no device.
		setting.setAutoConnectDeviceIndex(1);
		assertEquals(-1, setting.getAutoConnectDeviceIndex());
	}

	@Test
	public void deletingADeviceBeforeTheAutoConnectDeviceShiftsItAndDeletingItClearsIt()
	{
		OptionsSetting setting = threeDevices(2);
		// Removing a, which sits before the auto-connect device c, moves c from index 2 to 1 in
		// both lists.
		setting.deleteKnownDevice(0);
		assertEquals(Arrays.asList("b", "c"), setting.getKnownDevicesList());
		assertEquals(Arrays.asList("2", "3"), setting.getBluetoothAdressesList());
		assertEquals(1, setting.getAutoConnectDeviceIndex());
		// Index 1 is now the auto-connect device itself, so deleting it leaves no auto-connect
		// device.
		setting.deleteKnownDevice(1);
		assertEquals(-1, setting.getAutoConnectDeviceIndex());
	}

	@Test
	public void eachAcknowledgementBitIsSetAndClearedAlone()
	{
		OptionsSetting setting = threeDevices(-1);
		setting.setTriggerAcknowl(OptionsSetting.TRIGGERACKNOWL_MSG, true);
		// SOUND was already set by threeDevices, so turning MSG on adds its bit and keeps SOUND.
		assertEquals(OptionsSetting.TRIGGERACKNOWL_SOUND | OptionsSetting.TRIGGERACKNOWL_MSG, setting.getTriggerAcknowl());
		setting.setTriggerAcknowl(OptionsSetting.TRIGGERACKNOWL_SOUND, false);
		assertEquals(OptionsSetting.TRIGGERACKNOWL_MSG, setting.getTriggerAcknowl());
	}

	@Test
	public void aParcelCarriesTheSettingsOnlyWhenTheyAreToBeChanged()
	{
		OptionsSetting read = throughParcel(threeDevices(1));
		assertTrue(read.isChangeSettings());
		assertEquals(Arrays.asList("a", "b", "c"), read.getKnownDevicesList());
		assertEquals(Arrays.asList("1", "2", "3"), read.getBluetoothAdressesList());
		assertEquals(1, read.getAutoConnectDeviceIndex());
		assertEquals(OptionsSetting.TRIGGERACKNOWL_SOUND, read.getTriggerAcknowl());
		assertEquals(2000, read.getShutterDelay());

		// A setting from the no-argument constructor reports no change, and after the parcel its
		// device list comes back null.
		read = throughParcel(new OptionsSetting());
		assertFalse(read.isChangeSettings());
		assertNull(read.getKnownDevicesList());
	}
}
