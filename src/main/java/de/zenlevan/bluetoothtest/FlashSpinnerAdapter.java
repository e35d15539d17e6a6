/*
 * Feeds FlashModeSpinnerEntry items to a spinner. The closed spinner shows only the entry's icon,
 * while the open drop-down list shows only its label. Each override inflates its own row layout
 * and keeps the child view it looked up in a holder stored as the row's tag, so a recycled row
 * skips findViewById.
 */
package de.zenlevan.bluetoothtest;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FlashSpinnerAdapter extends ArrayAdapter
{
   Context context;


   public FlashSpinnerAdapter(@NonNull Context context, @LayoutRes int resource, List<FlashModeSpinnerEntry> objects)
   {
      // ArrayAdapter keeps the items and returns them through getItem; both overrides inflate
      // their own layouts rather than the resource given here.
      super(context, resource, objects);
      this.context = context;
   }


   private class ViewHolder
   {
      ImageView imageView;
   }


   private class DropDownViewHolder
   {
      TextView txtTitle;
   }


   @NonNull
   @Override
   public View getView(int position, @Nullable View v, @NonNull ViewGroup parent)
   {
      FlashModeSpinnerEntry rowItem = (FlashModeSpinnerEntry) getItem(position);
      ViewHolder holder;
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      if (v == null)
      {
         v = inflater.inflate(R.layout.flash_spinner_row, null);
         holder = new ViewHolder();
         holder.imageView = (ImageView) v.findViewById(R.id.icon);
         v.setTag(holder);
      }
      else
      {
         // The cast holds only if the recycled row was built by this method, because
         // getDropDownView tags its rows with a different holder type.
         holder = (ViewHolder) v.getTag();
      }

      holder.imageView.setImageResource(rowItem.getPic());

      return v;
   }


   @Override
   public View getDropDownView(final int position, @Nullable View v, @NonNull ViewGroup parent)
   {
      FlashModeSpinnerEntry rowItem = (FlashModeSpinnerEntry) getItem(position);
      DropDownViewHolder holder;
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      if (v == null)
      {
         v = inflater.inflate(R.layout.dropdown_row, null);
         holder = new DropDownViewHolder();
         holder.txtTitle = (TextView) v.findViewById(R.id.title);
         v.setTag(holder);
      }
      else
      {
         holder = (DropDownViewHolder) v.getTag();
      }

      // Only the label is shown in the drop-down; the icon appears only in the closed view.
      holder.txtTitle.setText(rowItem.getLabel());

      return v;
   }
}
