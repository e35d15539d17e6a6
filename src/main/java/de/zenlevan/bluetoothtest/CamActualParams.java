/*
 * Snapshots the camera's current zoom, flash mode and exposure compensation, plus a picture size
 * number given by the caller, and converts them to and from a fixed binary layout.
 * getActualParamsBytes writes a marker and then the four values. The byte constructor reads the
 * same four values but starts at offset zero, so it expects the payload without the marker.
 * getHistoricParamsPart copies the flash mode and size number into a CamHistoricParams.
 */
package de.zenlevan.bluetoothtest;

import android.hardware.Camera;

import java.nio.ByteBuffer;

public class CamActualParams
{
   private short picSizeNumber;
   private int zoom;
   private short flashMode;
   private int exposureCompensation;


   public short getPicSizeNumber()
   {
      return picSizeNumber;
   }


   public int getZoom()
   {
      return zoom;
   }


   public short getFlashMode()
   {
      return flashMode;
   }


   public int getExposureCompensation()
   {
      return exposureCompensation;
   }


   public CamHistoricParams getHistoricParamsPart()
   {
      return new CamHistoricParams(flashMode, picSizeNumber);
   }


   public CamActualParams(Camera camera, short picSizeNumber)
   {
      Camera.Parameters parameters = camera.getParameters();

      this.picSizeNumber = picSizeNumber;

      this.zoom = parameters.getZoom();

      // The mode string is stored as its position in Constants.FLASH_MODI; a mode missing from
      // that list, or a null mode, becomes -1.
      this.flashMode = (short) Constants.FLASH_MODI.indexOf(camera.getParameters().getFlashMode());

      this.exposureCompensation = parameters.getExposureCompensation();
   }


   public void setPicSizeNumber(short picSizeNumber)
   {
      this.picSizeNumber = picSizeNumber;
   }


   public void setZoom(int zoom)
   {
      this.zoom = zoom;
   }


   public void setFlashMode(short flashMode)
   {
      this.flashMode = flashMode;
   }


   public void setExposureCompensation(int exposureCompensation)
   {
      this.exposureCompensation = exposureCompensation;
   }


   public CamActualParams(byte[] bytes)
   {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);

      // Order is int, short, short, int in ByteBuffer's default big-endian order, the same as
      // getActualParamsBytes writes after its marker; fewer than 12 bytes throw
      // BufferUnderflowException.
      zoom        = buffer.getInt();
      picSizeNumber = buffer.getShort();
      flashMode = buffer.getShort();
      exposureCompensation = buffer.getInt();
   }


   public byte[] getActualParamsBytes()
   {
      // Marker length plus 2 ints and 2 shorts: with the six-byte marker that is 6 + 8 + 4 = 18
      // bytes, so array() returns exactly the bytes written.
      ByteBuffer buffer = ByteBuffer.allocate(Constants.ACTUAL_PARAMS.length + 2 * (Integer.SIZE / 8) + 2 * (Short.SIZE / 8));

      buffer.put(Constants.ACTUAL_PARAMS);
      buffer.putInt(zoom);
      buffer.putShort(picSizeNumber);
      buffer.putShort(flashMode);
      buffer.putInt(exposureCompensation);

      return buffer.array();
   }
}
