/*
 * Holds the picture size number and flash mode, and encodes them as either a request or an
 * acknowledgement message; the two differ only in their leading marker. Both encodings and the
 * byte constructor use the order size number, then flash mode.
 */
package de.zenlevan.bluetoothtest;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class CamHistoricParams implements Serializable
{
   private short picSizeNumber;
   private short flashMode;


   public short getPicSizeNumber()
   {
      return picSizeNumber;
   }


   public short getFlashMode()
   {
      return flashMode;
   }


   /**
    * Arguments arrive as flash mode first and size number second, the reverse of the byte order.
    */
   public CamHistoricParams(short flashMode, short picSizeNumber)
   {
      this.picSizeNumber = picSizeNumber;
      this.flashMode = flashMode;
   }


   public void setPicSizeNumber(short picSizeNumber)
   {
      this.picSizeNumber = picSizeNumber;
   }


   public void setFlashMode(short flashMode)
   {
      this.flashMode = flashMode;
   }


   public CamHistoricParams(byte[] bytes)
   {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);

      picSizeNumber = buffer.getShort();
      flashMode = buffer.getShort();
   }


   public byte[] getHistoricParamsBytesAcknowledge()
   {
      // With the six-byte marker the message is 6 + 2 + 2 = 10 bytes, and both encoders produce
      // that length.
      ByteBuffer buffer = ByteBuffer.allocate(Constants.HISTORIC_PARAMS_SET_ACK.length + 2 * (Short.SIZE / 8));

      buffer.put(Constants.HISTORIC_PARAMS_SET_ACK);
      buffer.putShort(picSizeNumber);
      buffer.putShort(flashMode);

      return buffer.array();
   }

   public byte[] getHistoricParamsBytesRequest()
   {
      ByteBuffer buffer = ByteBuffer.allocate(Constants.HISTORIC_PARAMS_SET_REQ.length + 2 * (Short.SIZE / 8));

      buffer.put(Constants.HISTORIC_PARAMS_SET_REQ);
      buffer.putShort(picSizeNumber);
      buffer.putShort(flashMode);

      return buffer.array();
   }
}
