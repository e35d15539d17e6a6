/*
 * Binds PicSizeSpinnerEntry items to a spinner, with two different row layouts. The closed spinner
 * shows the megapixels and ratio of the selected entry through getView. The open list shows each
 * entry's width and height through getDropDownView. Each method creates its row once, caches its
 * text views in a ViewHolder set as the view's tag, and refills those views on reuse.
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
import android.widget.TextView;

import java.util.List;

/**
 * Raw ArrayAdapter, so getItem returns Object and each entry is cast back to PicSizeSpinnerEntry.
 */
public class PicSizespinnerAdapter extends ArrayAdapter {
    Context context;

    public PicSizespinnerAdapter(@NonNull Context context, @LayoutRes int resource, List<PicSizeSpinnerEntry> objects) {
        super(context, resource, objects);

        this.context = context;
    }

    /**
     * Shared by both row kinds; each fills only the fields its own layout has.
     */
    private class ViewHolder {
        TextView txtTitle;
        TextView txtMp;
        TextView txtRatio;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder = null;
        PicSizeSpinnerEntry rowItem = (PicSizeSpinnerEntry)getItem(position);
        LayoutInflater mInflater = (LayoutInflater)this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates and looks up views only for a new row; a reused row gets its holder back from
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.picsize_row, null);
            holder = new ViewHolder();
            holder.txtMp = (TextView) convertView.findViewById(R.id.textMp);
            holder.txtRatio = (TextView) convertView.findViewById(R.id.textRatio);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.txtMp.setText(rowItem.getMegaPixels());
        holder.txtRatio.setText(rowItem.getRatio());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder = null;
        PicSizeSpinnerEntry rowItem = (PicSizeSpinnerEntry)getItem(position);
        LayoutInflater mInflater = (LayoutInflater)this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // The drop-down row uses its own layout, which holds only the title text.
            convertView = mInflater.inflate(R.layout.dropdown_row, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.txtTitle.setText(rowItem.getDropdownText());


        return convertView;
    }
}
