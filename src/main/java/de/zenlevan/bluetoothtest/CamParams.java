/*
 * Collects what a camera supports, from a live Camera or from bytes, and encodes it with
 * getParamsBytes: picture sizes, flash modes, zoom ceiling and exposure compensation range. Sizes
 * are kept as [width, height] pairs but travel as height then width. The encoder and the byte
 * constructor both use that order, so a round trip restores the pairs. Flash modes travel as their
 * indexes in Constants.FLASH_MODI.
 */
package de.zenlevan.bluetoothtest;

import android.hardware.Camera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CamParams
{
   private List<int[]> availableSizes; // [0] - width, [1] - height
   private short[] availableFlashModes;
   /**
    * Both counts are set only by the constructors and size the encoder's buffer and loops; adding
    * to the list returned by getAvailableSizes does not change numberSizes.
    */
   private short numberSizes;
   private short numberFlashModes;
   private int maxZoom; // -1 jesli brak zoom'u
   private int[] exposureCompensationLimits;


   public List<int[]> getAvailableSizes()
   {
      return availableSizes;
   }


   public short[] getAvailableFlashModes()
   {
      return availableFlashModes;
   }


   public int getMaxZoom()
   {
      return maxZoom;
   }


   public int getMaxExposureCompensation()
   {
      // Index 1 holds the maximum and index 0 the minimum, filled by both constructors.
      return exposureCompensationLimits[1];
   }


   public int getMinExposureCompensation()
   {
      return exposureCompensationLimits[0];
   }


   public CamParams(Camera camera)
   {
      Camera.Parameters parameters = camera.getParameters();

      List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
      availableSizes = new ArrayList<int[]>();
      for (Camera.Size size : sizes)
      {
         availableSizes.add(new int[]{size.width, size.height});
      }
      numberSizes = (short) sizes.size();

      List<String> flashModes = parameters.getSupportedFlashModes();
      // getSupportedFlashModes() returns null on cameras without flash, which then have no modes.
      numberFlashModes = (short) (flashModes == null ? 0 : flashModes.size());
      availableFlashModes = new short[numberFlashModes];

      for (int i = 0; i < numberFlashModes; i++)
      {
         // A mode string absent from FLASH_MODI is stored as -1.
         availableFlashModes[i] = (short) Constants.FLASH_MODI.indexOf(flashModes.get(i));
      }

      if (parameters.isZoomSupported())
      {
         this.maxZoom = camera.getParameters().getMaxZoom();
      }
      else
      {
         this.maxZoom = -1;
      }

      exposureCompensationLimits = new int[2];
      exposureCompensationLimits[0] = parameters.getMinExposureCompensation();
      exposureCompensationLimits[1] = parameters.getMaxExposureCompensation();
   }


   public CamParams(byte[] bytes)
   {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);

      // Reads from offset zero, so bytes must start at maxZoom, without the CAMERA_PARAMS marker
      // that getParamsBytes writes first.
      maxZoom = buffer.getInt();

      exposureCompensationLimits = new int[2];
      exposureCompensationLimits[0] = buffer.getInt();
      exposureCompensationLimits[1] = buffer.getInt();

      numberFlashModes = buffer.getShort();
      availableFlashModes = new short[numberFlashModes];
      for (int i = 0; i < numberFlashModes; i++)
      {
         availableFlashModes[i] = buffer.getShort();
      }

      availableSizes = new ArrayList<int[]>();
      // The size count is not sent. It is what remains after 3 ints, the short count and the flash
      // shorts, divided by 8 bytes per pair. Example: 3 flash modes in 36 bytes give (36 - 14 - 6)
      // / 8 = 2 sizes.
      numberSizes = (short) ((bytes.length - (3 * (Integer.SIZE / 8) + Short.SIZE / 8) - numberFlashModes * (Short.SIZE / 8)) / (2 * (Integer.SIZE / 8)));
      for (int i = 0; i < numberSizes; i++)
      {
         // Height comes first on the wire, matching the order getParamsBytes writes.
         int height = buffer.getInt();
         int width = buffer.getInt();

         availableSizes.add(new int[]{width, height});
      }
   }


   public byte[] getParamsBytes()
   {
      // The layout is marker, 3 ints, a short count, the flash shorts, then the width/height int
      // pairs.
      ByteBuffer buffer = ByteBuffer.allocate(2 * (Integer.SIZE / 8) * numberSizes
              + 3 * (Integer.SIZE / 8) + numberFlashModes * (Short.SIZE / 8) + Constants.CAMERA_PARAMS.length + Short.SIZE / 8);

      buffer.put(Constants.CAMERA_PARAMS);

      buffer.putInt(maxZoom);

      buffer.putInt(exposureCompensationLimits[0]);
      buffer.putInt(exposureCompensationLimits[1]);

      buffer.putShort(numberFlashModes);
      for (int i = 0; i < numberFlashModes; i++)
      {
         buffer.putShort(availableFlashModes[i]);
      }

      for (int i = 0; i < numberSizes; i++)
      {
         // Index 1 is the height and index 0 the width, so each pair is written height first.
         buffer.putInt(availableSizes.get(i)[1]);
         buffer.putInt(availableSizes.get(i)[0]);
      }

      return buffer.array();
   }
}
