/*
 * Pairs a flash mode's display label with the drawable resource id FlashSpinnerAdapter shows for
 * it.
 */
package de.zenlevan.bluetoothtest;

public class FlashModeSpinnerEntry
{
   String label;
   int pic;


   public String getLabel()
   {
      return label;
   }


   public int getPic()
   {
      return pic;
   }


   public FlashModeSpinnerEntry(String label, int pic)
   {
      this.label = label;
      this.pic = pic;
   }
}
