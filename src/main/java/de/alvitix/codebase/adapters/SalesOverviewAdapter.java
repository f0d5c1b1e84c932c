/*
 * Shows sales figures per article, grouped under one header row per site. The constructor walks
 * the input once and builds a header from the first entry of each site group; a first entry whose
 * solo article name is "TOTAL" is not listed as its own row. The site name "ALL" is replaced by a
 * localized title. getView recognizes headers by an empty solo article name or an article name of
 * " ()" and styles and labels them differently from article rows.
 */
package de.alvitix.codebase.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.api.SalesOverviewInfo;

import java.util.ArrayList;
import java.util.List;

public class SalesOverviewAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView textArticleName;
        TextView textSalesAmount;
        TextView textSalesSum;
    }

    private Context context;
    private List<SalesOverviewInfo> items = new ArrayList<SalesOverviewInfo>();

    public SalesOverviewAdapter(Context context, List<SalesOverviewInfo> items) {
        super();

        try {
            this.context = context;

            if (items != null) {
                this.items = items;

                // insert a header entry before each new site
                String tempSite = "";
                List<SalesOverviewInfo> tempItems = new ArrayList<SalesOverviewInfo>();
                for (SalesOverviewInfo item : this.items) {
                    // A new group starts whenever the site name changes, so the input must be
                    // ordered by site; a repeated site further down gets a second header.
                    if (tempSite.equals("") || !tempSite.equals(item.getSiteName())) {
                        tempSite = item.getSiteName();

                        String siteTitle = tempSite;
                        // "ALL" is shown under the localized name_all_sites string instead of the
                        // raw value.
                        if (tempSite.equals("ALL")) {
                            siteTitle = context.getString(R.string.name_all_sites);
                        }

                        // The header copies the first group entry's amount, sales price (with "€"
                        // appended here) and average price, so its figures describe the site when
                        // that entry is the site's TOTAL row.
                        tempItems.add(new SalesOverviewInfo("OK", siteTitle, "", item.getAmount(), item.getSalesPrice() + "€", item.getAveragePrice()));

                        // A TOTAL row is folded into the header; any other first entry is kept as
                        // a row too. [A TOTAL, A x, A y, B TOTAL, B z] becomes [header A, x, y,
                        // header B, z].
                        if (!item.getSoloArticleName().equals("TOTAL")) {
                            tempItems.add(item);
                        }
                    } else {
                        tempItems.add(item);
                    }
                }

                // If an exception stops the loop, this line is skipped and items keeps the
                // unexpanded input list set above.
                this.items = tempItems;
            }
        } catch (Exception ex) {
            Log.d("CreatingAdapter", ex.getMessage());
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int pos) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holderItem;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_salesoverview, parent, false);

            holderItem = new ViewHolder();
            holderItem.textSalesAmount = (TextView) convertView.findViewById(R.id.text_sales_amount);
            holderItem.textSalesSum = (TextView) convertView.findViewById(R.id.text_sales_sum);
            holderItem.textArticleName = (TextView) convertView.findViewById(R.id.text_article_name);
            convertView.setTag(holderItem);
        } else {
            holderItem = (ViewHolder) convertView.getTag();
        }

        SalesOverviewInfo item = items.get(position);
        if (item != null) {
            // Either condition marks a header row, which gets the site colors regardless of
            // position.
            if (item.getSoloArticleName().equals("") || item.getArticleName().equals(" ()")) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.site_background));
                holderItem.textArticleName.setTextColor(context.getResources().getColor(R.color.site_font));
                holderItem.textSalesSum.setTextColor(context.getResources().getColor(R.color.site_font));
                holderItem.textSalesAmount.setTextColor(context.getResources().getColor(R.color.site_font));
            } else {
                // Headers count as positions too, so the alternating colors of article rows shift
                // after each header.
                if (position % 2 == 1) {
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.list_even));
                    holderItem.textArticleName.setTextColor(context.getResources().getColor(R.color.list_font_even));
                    holderItem.textSalesSum.setTextColor(context.getResources().getColor(R.color.list_font_even));
                    holderItem.textSalesAmount.setTextColor(context.getResources().getColor(R.color.list_font_even));
                } else {
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.list_odd));
                    holderItem.textArticleName.setTextColor(context.getResources().getColor(R.color.list_font_odd));
                    holderItem.textSalesSum.setTextColor(context.getResources().getColor(R.color.list_font_odd));
                    holderItem.textSalesAmount.setTextColor(context.getResources().getColor(R.color.list_font_odd));
                }
            }

            if (item.getSoloArticleName().equals("") || item.getArticleName().equals(" ()")) {
                // Header text reads "site (amount / average€)"; the sum is shown as stored because
                // the constructor already appended "€", while article rows get "€" added here.
                holderItem.textArticleName.setText(item.getSiteName() + " (" + item.getAmount() + " / " + item.getAveragePrice() + "€)");
                holderItem.textSalesSum.setText(item.getSalesPrice());
                holderItem.textSalesAmount.setText(item.getAmount());
            } else {
                holderItem.textArticleName.setText(item.getArticleName());
                holderItem.textSalesSum.setText(item.getSalesPrice() + "€");
                holderItem.textSalesAmount.setText(item.getAmount());
            }
        }

        return convertView;
    }
}
