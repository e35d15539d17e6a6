/*
 * Gathers shared values: handler message codes, notification bit flags, key names and activity
 * request codes. It also holds the flash mode list whose positions serve as flash mode codes, and
 * six-byte markers that start each binary message built by the parameter classes. The class cannot
 * be instantiated.
 */
package de.zenlevan.bluetoothtest;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;

public final class Constants  
{
   // Message types
   public static final int MESSAGE_STATE_CHANGE = 1;
   /**
    * Message codes must stay distinct, since messages are told apart by this value alone.
    */
   public static final int MESSAGE_READ = 2;
   public static final int MESSAGE_WRITE = 3;
   public static final int MESSAGE_DEVICE_INFO = 4;
   public static final int MESSAGE_TOAST = 5;

   /**
    * Each flag is a distinct power of two, so they can be OR-ed into one byte and tested
    * separately with AND; 0x01 | 0x04 = 0x05 means sound and toast.
    */
   public static final byte SOUND_BIT     = 0x01;
   public static final byte VIBRATION_BIT = 0x02;
   public static final byte TOAST_BIT     = 0x04;

   // Key names
   public static final String DEVICE_NAME = "device_name";
   /**
    * Whoever stores a value and whoever reads it must use the same key string.
    */
   public static final String DEVICE_ADDRESS = "device_address";
   public static final String TOAST = "toast";
   
   // Intent request codes
   public static final int REQUEST_CONNECT_DEVICE = 2;
   /**
    * Request codes must differ so a result can be matched to the request that started it.
    */
   public static final int REQUEST_ENABLE_BT = 3;

   /**
    * Positions here are the flash mode codes written by CamParams and CamActualParams. Reordering
    * or inserting entries changes what every encoded code means on both ends. final fixes only the
    * reference, not the list's contents.
    */
   public static final ArrayList<String> FLASH_MODI = new ArrayList<String>(Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_RED_EYE));

   /**
    * Every marker is six bytes long, and each must differ from the others so message kinds can be
    * told apart by their first six bytes.
    */
   public static final byte[] TRIGGER_REQ       = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 1};
   public static final byte DEFAULT_TRIGGER_ACK_BYTE = (byte)1;

   public static final byte[] TRIGGER_ACK       = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 2}; 
   public static final byte[] PREVIEW_REQ       = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 3};
   public static final byte[] PREVIEW_DONE      = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0, (byte) 0xff,(byte) 0, (byte) 4};
   public static final byte[] FOCUS_AREA_SET_REQ = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0, (byte) 0xff,(byte) 0, (byte) 5};
   public static final byte[] FOCUS_AREA_SET_ACK = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 6};
   public static final byte[] CAMERA_PARAMS_REQ = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 7};
   /**
    * CamParams.getParamsBytes puts this marker in front of its payload.
    */
   public static final byte[] CAMERA_PARAMS = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 8};
   public static final byte[] ACTUAL_PIC_SIZE_SET_ACK = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 9};
   public static final byte[] ACTUAL_PIC_SIZE_CHANGE_REQ = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 11};
   public static final byte[] ACTUAL_ZOOM_SET_ACK = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 12};
   public static final byte[] ACTUAL_ZOOM_CHANGE_REQ = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 14};
   /**
    * CamActualParams.getActualParamsBytes puts this marker in front of its payload.
    */
   public static final byte[] ACTUAL_PARAMS = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 15};
   public static final byte[] ACTUAL_PARAMS_REQ = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 16};
   public static final byte[] ACTUAL_FLASH_MODE_SET_ACK = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 17};
   public static final byte[] ACTUAL_FLASH_MODE_CHANGE_REQ = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 18};
   public static final byte[] ACTUAL_EXPOSURE_COMPENSATION_SET_ACK = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 19};
   public static final byte[] ACTUAL_EXPOSURE_COMPENSATION_CHANGE_REQ = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 20};
   /**
    * CamHistoricParams prefixes its acknowledgement with this marker and its request with the next
    * one.
    */
   public static final byte[] HISTORIC_PARAMS_SET_ACK = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 21};
   public static final byte[] HISTORIC_PARAMS_SET_REQ = new byte[]{(byte) 0xff, (byte) 0, (byte) 0xff, (byte) 0,(byte) 0xff, (byte) 22};
   public static final int MAX_SHUTTER_DELAY = 10;
   public static final int DEFAULT_SHUTTER_DELAY = 0;
   /**
    * Must stay equal to the length of every marker array above.
    */
   public static final int MARKER_BYTE_SIZE     = 6;


   public static final double ZOOM_SWIPE_ATTENUATION = 0.33;
   public static final int FOCUS_AREA_MARKER_LIFETIME = 1500;
   public static final int FOCUS_AREA_HALF_WIDTH = 100;
   public static final int FOCUS_AREA_HALF_HEIGHT = 100;

   /**
    * The private constructor keeps the class from being instantiated; it only holds static
    * members.
    */
   private Constants()
   {
   }
}
