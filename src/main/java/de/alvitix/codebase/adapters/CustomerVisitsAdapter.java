/*
 * Lists card history entries, one row per entry with a formatted date and the article, in
 * alternating colors. Rows are disabled, and each inflated row caches its two TextViews in a
 * ViewHolder stored in the view's tag.
 */
package de.alvitix.codebase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.api.CardHistoryInfo;
import de.alvitix.codebase.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerVisitsAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView textDate;
        TextView textArticle;
    }

    private Context context;
    /**
     * Starts empty so a null list passed to the constructor gives zero rows instead of failing in
     * getCount.
     */
    private List<CardHistoryInfo> items = new ArrayList<>();

    public CustomerVisitsAdapter(Context context, List<CardHistoryInfo> items) {
        this.context = context;

        if (items != null) {
            this.items = items;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public boolean isEnabled(int pos) {
        // All rows are disabled, so taps do not select them.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holderItem;

        // A holder is built only when a row is inflated; recycled rows reuse the holder from their
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_customervisits, parent, false);

            holderItem = new ViewHolder();
            holderItem.textDate = (TextView) convertView.findViewById(R.id.text_date);
            holderItem.textArticle = (TextView) convertView.findViewById(R.id.text_article);

            convertView.setTag(holderItem);
        } else {
            holderItem = (ViewHolder) convertView.getTag();
        }

        // Odd positions (the 2nd, 4th, … row) get the "even" colors, so the palette counts rows
        // from one.
        if (position % 2 == 1) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.list_even));
            holderItem.textArticle.setTextColor(context.getResources().getColor(R.color.list_font_even));
            holderItem.textDate.setTextColor(context.getResources().getColor(R.color.list_font_even));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.list_odd));
            holderItem.textArticle.setTextColor(context.getResources().getColor(R.color.list_font_odd));
            holderItem.textDate.setTextColor(context.getResources().getColor(R.color.list_font_odd));
        }

        CardHistoryInfo item = items.get(position);
        if (item != null) {
            // The stored "yyyy-MM-dd HH:mm:ss" text is parsed and written out as "EEEE, dd.MM.yyyy
            // HH:mm": weekday name, day, month, year, hours and minutes, with the seconds dropped.
            String dateString = DateUtils.getInstance().getDateString(DateUtils.getInstance().getDate(item.getDate(), "yyyy-MM-dd HH:mm:ss"), "EEEE, dd.MM.yyyy HH:mm");
            holderItem.textDate.setText(dateString);
            holderItem.textArticle.setText(item.getArticle());
        }

        return convertView;
    }
}
