/*
 * A Spinner whose only change is an override of setOnItemClickListener that passes the listener
 * straight to Spinner's own method; both constructors also just delegate.
 */
package de.zenlevan.bluetoothtest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class MySpinner extends Spinner
{
   public MySpinner(Context context)
   {
      super(context);
   }


   public MySpinner(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }


   @Override
   public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
   {
      super.setOnItemClickListener(listener);
   }
}
