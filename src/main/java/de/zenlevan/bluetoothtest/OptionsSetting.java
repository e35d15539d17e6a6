/*
 * Holds the options as a Parcelable: known device names and their addresses as parallel lists, an
 * auto-connect index where -1 means none, a bit mask of trigger acknowledgements and the shutter
 * delay. changeSettings marks whether the object carries settings at all. Only the full
 * constructor and a parcel whose flag byte is non-zero set it to true. When it is false, the
 * parcel holds just the flag byte and the other fields keep their defaults.
 */
package de.zenlevan.bluetoothtest;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OptionsSetting implements Parcelable {

    /**
     * False for the empty object built by the no-argument constructor, and only true when data was
     * supplied.
     */
    private boolean changeSettings;

    /**
     * Names and addresses share positions: index i in both lists is the same device.
     */
    private ArrayList<String> knownDevicesList;
    private ArrayList<String> bluetoothAdresses;
    /**
     * Position in the device lists of the device to auto-connect, or -1 for none.
     */
    private int autoConnectDeviceIndex;
    private byte triggerAcknowl;
    private int shutterDelay;

    /**
     * Distinct bits, so any mix fits in one byte, e.g. sound plus message is 5.
     */
    public final static byte TRIGGERACKNOWL_SOUND = 1;
    public final static byte TRIGGERACKNOWL_VIBRATION = 2;
    public final static byte TRIGGERACKNOWL_MSG = 4;

    public boolean isChangeSettings() {
        return changeSettings;
    }

    public int getAutoConnectDeviceIndex() {
        return autoConnectDeviceIndex;
    }

    public ArrayList<String> getKnownDevicesList() {
        return knownDevicesList;
    }

    public ArrayList<String> getBluetoothAdressesList() {
        return bluetoothAdresses;
    }

    /**
     * Toggles: choosing the current index clears it to -1, e.g. index 2, then set 2 gives -1, then
     * set 1 gives 1.
     */
    public void setAutoConnectDeviceIndex(int autoConnectDeviceIndex) {
        if(this.autoConnectDeviceIndex == autoConnectDeviceIndex) {
            this.autoConnectDeviceIndex = -1;
        }
        else {
            this.autoConnectDeviceIndex = autoConnectDeviceIndex;
        }
    }

    public byte getTriggerAcknowl() {
        return triggerAcknowl;
    }

    /**
     * Sets or clears only the given bits, e.g. mask 5 with SOUND and false gives 4.
     */
    public void setTriggerAcknowl(byte triggerAcknowl, boolean b) {
        if(b) {
            this.triggerAcknowl  |= triggerAcknowl;
        }
        else {
            this.triggerAcknowl  &= ~triggerAcknowl;
        }
    }

    public int getShutterDelay() {
        return shutterDelay;
    }

    public void setShutterDelay(int shutterDelay) {
        this.shutterDelay = shutterDelay;
    }

    /**
     * Assigns the other object's list references, so both objects then share the same lists.
     */
    public void setKnownDevicesListChanges(OptionsSetting list) {
        this.autoConnectDeviceIndex = list.getAutoConnectDeviceIndex();
        this.bluetoothAdresses = list.getBluetoothAdressesList();
        knownDevicesList = list.getKnownDevicesList();
    }

    /**
     * Removes the same position from both lists to keep them paired; a position out of range
     * throws.
     */
    public void deleteKnownDevice(int deviceNumber) {

        knownDevicesList.remove(deviceNumber);
        bluetoothAdresses.remove(deviceNumber);

        // Deleting the auto-connect device clears it; the check below cannot then match, since -1
        // is below any valid position.
        if(deviceNumber == autoConnectDeviceIndex) {
            autoConnectDeviceIndex = -1;
        }
        // Removing an earlier device shifts later ones down, e.g. index 3 after deleting 1 becomes
        // 2.
        if(deviceNumber < autoConnectDeviceIndex) {
            autoConnectDeviceIndex--;
        }
    }

    /**
     * Empty settings: lists stay null, index 0, mask 0, delay 0.
     */
    public OptionsSetting() {
        changeSettings = false;
    }

    public OptionsSetting(ArrayList<String> knownDevicesList, ArrayList<String> bluetoothAdresess, int autoConnectDeviceIndex, byte triggerAcknowl, int shutterDelay) {
        super();
        this.knownDevicesList = knownDevicesList;
        this.autoConnectDeviceIndex = autoConnectDeviceIndex;
        this.bluetoothAdresses = bluetoothAdresess;
        changeSettings = true;
        this.triggerAcknowl = triggerAcknowl;
        this.shutterDelay = shutterDelay;
    }


    public static final Creator<OptionsSetting> CREATOR = new Creator<OptionsSetting>() {
        @Override
        public OptionsSetting createFromParcel(Parcel in) {
            return new OptionsSetting(in);
        }

        @Override
        public OptionsSetting[] newArray(int size) {
            return new OptionsSetting[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel writes them, and only when the leading flag
     * byte is non-zero.
     */
    public OptionsSetting(Parcel inputParcel) {
        changeSettings = inputParcel.readByte() != 0;
        if(changeSettings) {
                autoConnectDeviceIndex = inputParcel.readInt();
                knownDevicesList = inputParcel.readArrayList(null);
                bluetoothAdresses = inputParcel.readArrayList(null);
                triggerAcknowl = inputParcel.readByte();
                shutterDelay = inputParcel.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outputParcel, int flags) {
        // The flag byte comes first so the reader knows whether any fields follow.
        outputParcel.writeByte((byte) (changeSettings ? 1 : 0));
        if(changeSettings) {
            outputParcel.writeInt(autoConnectDeviceIndex);
            outputParcel.writeList(knownDevicesList);
            outputParcel.writeList(bluetoothAdresses);
            outputParcel.writeByte(triggerAcknowl);
            outputParcel.writeInt(shutterDelay);
        }
    }
}
