/*
 * Shows the known device list held by an OptionsSetting, one row per entry. Each row has the
 * device name, an auto-connect icon and a delete button. Clicks write straight into that
 * OptionsSetting and then call notifyDataSetChanged, so the list redraws from the changed data.
 * The adapter keeps no copy of its own.
 */
package de.zenlevan.bluetoothtest;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class KnownDevicesListAdapter extends BaseAdapter implements ListAdapter
{
   static class KnownDeviceHolder
   {
      TextView deviceName;
      ImageView autoConnect;
      ImageView delete;
   }

   private Context context;
   private int layoutResourceId;
   private OptionsSetting optionsSetting;


   public int getAutoConnectDeviceIndex()
   {
      return optionsSetting.getAutoConnectDeviceIndex();
   }


   public OptionsSetting getOptionsSetting()
   {
      return optionsSetting;
   }


   public KnownDevicesListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull OptionsSetting optionsSetting)
   {
      this.context = context;
      layoutResourceId = resource;
      this.optionsSetting = optionsSetting;
   }


   @Override
   public int getCount()
   {
      return optionsSetting.getKnownDevicesList().size();
   }


   @Override
   public Object getItem(int position)
   {
      return optionsSetting.getKnownDevicesList().get(position);
   }


   @Override
   public long getItemId(int position)
   {
      // Every item reports id 0.
      return 0;
   }


   @NonNull
   @Override
   public View getView(final int position, @Nullable View v, @NonNull ViewGroup parent)
   {
      KnownDeviceHolder holder;
      // context must be an Activity, or this cast throws ClassCastException.
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();

      if (v == null)
      {
         v = inflater.inflate(layoutResourceId, parent, false);

         holder = new KnownDeviceHolder();

         holder.deviceName = (TextView) v.findViewById(R.id.tvDeviceName);
         holder.autoConnect = (ImageView) v.findViewById(R.id.btnAutoConnect);
         holder.delete = (ImageView) v.findViewById(R.id.btnDelete);

         v.setTag(holder);
      }
      else
      {
         holder = (KnownDeviceHolder) v.getTag();
      }

      holder.deviceName.setText(optionsSetting.getKnownDevicesList().get(position));

      // Only the row whose position equals the stored index gets the connected icon, so choosing
      // another row moves that icon.
      if(optionsSetting.getAutoConnectDeviceIndex() == position)
      {
         holder.autoConnect.setImageResource(R.drawable.button_get_devices_connected);
      }
      else
      {
         holder.autoConnect.setImageResource(R.drawable.button_get_devices_notconnected);
      }

      // Listeners are set again on every bind, so a recycled row acts on the position it now
      // shows, not the one it was created for.
      holder.autoConnect.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            optionsSetting.setAutoConnectDeviceIndex(position);
            notifyDataSetChanged();
         }
      });

      holder.delete.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Rows after the deleted one shift up by one; notifyDataSetChanged rebinds them so
            // their listeners pick up the new positions.
            optionsSetting.deleteKnownDevice(position);
            notifyDataSetChanged();
         }
      });

      return v;
   }
}
