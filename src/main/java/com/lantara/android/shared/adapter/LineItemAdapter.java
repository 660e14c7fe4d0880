/*
 * Binds each LineItem of a list to a row of the list_item_line_item layout, showing its key and
 * its value. ArrayAdapter holds the list and asks getView for rows. getView inflates a new row
 * only when no recycled view is passed in, and otherwise reuses the one it gets. Each inflated row
 * keeps a ViewHolder in its tag, so a reused row reaches its two text views without searching the
 * layout again.
 */
package com.lantara.android.shared.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LineItem;

import java.util.List;

public class LineItemAdapter extends ArrayAdapter<LineItem> {

    /**
     * Caches one row's label and value views. It is created once per inflated row and stored in
     * that row's tag.
     */
    public static class ViewHolder {
        private TextView key;
        private TextView value;
    }

    public LineItemAdapter(Context context, List<LineItem> objects) {
        super(context, R.layout.list_item_line_item, objects);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LineItem item = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag
        if(convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_line_item, parent, false);
            viewHolder.key = (TextView) convertView.findViewById(R.id.line_item_textview_label);
            viewHolder.value = (TextView) convertView.findViewById(R.id.line_item_textview_value);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item skips binding, so the row keeps whatever text it was inflated with or last
        // bound with.
        if (item != null) {
            viewHolder.key.setText(item.getKey());
            viewHolder.value.setText(item.getValue());
        }
        return convertView;
    }
}
