/*
 * Shows employee entries grouped under site header rows. The constructor walks the input once and
 * inserts a synthetic header entry whenever the site changes, marked by the employee value
 * "SITENAME". getView uses that marker to pick header styling and text; other rows are colored by
 * whether their active value is "YES". Grouping depends on the input already being ordered by
 * site.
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
import de.alvitix.codebase.model.api.EmployeeInfo;

import java.util.ArrayList;
import java.util.List;

public class EmployeeOverviewAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView textEmployeeName;
        TextView textEmployeeTime;
        TextView textEmployeeHours;
    }

    private Context context;
    private List<EmployeeInfo> items = new ArrayList<EmployeeInfo>();

    public EmployeeOverviewAdapter(Context context, List<EmployeeInfo> items) {
        super();

        try {
            this.context = context;

            if (items != null) {
                this.items = items;

                // insert a header entry before each new site
                String tempSite = "";
                List<EmployeeInfo> tempItems = new ArrayList<EmployeeInfo>();
                for (EmployeeInfo item : this.items) {
                    // A header is added whenever the site differs from the previous entry's: sites
                    // A, A, B give [header A, A1, A2, header B, B1]. Non-adjacent repeats such as
                    // A, B, A give two A headers, and entries with an empty site get a header
                    // each.
                    if (tempSite == null || tempSite.equals("") || !tempSite.equals(item.getSite())) {
                        tempSite = item.getSite();
                        // The header carries the site name and the "SITENAME" marker that getView
                        // reads through getEmployee().
                        tempItems.add(new EmployeeInfo(tempSite, "SITENAME", "", "", "", ""));
                    }
                    tempItems.add(item);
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
        // Returns null for every position, so callers cannot reach entries through the adapter.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_employeeoverview, parent, false);

            holderItem = new ViewHolder();
            holderItem.textEmployeeTime = (TextView) convertView.findViewById(R.id.text_employee_time);
            holderItem.textEmployeeHours = (TextView) convertView.findViewById(R.id.text_employee_hours);
            holderItem.textEmployeeName = (TextView) convertView.findViewById(R.id.text_employee_name);
            convertView.setTag(holderItem);
        } else {
            holderItem = (ViewHolder) convertView.getTag();
        }

        EmployeeInfo item = items.get(position);
        if (item != null) {
            // Three styles: site headers, active employees ("YES"), and all other employees in the
            // plain list colors.
            if (item.getEmployee().equals("SITENAME")) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.site_background));
                holderItem.textEmployeeName.setTextColor(context.getResources().getColor(R.color.site_font));
                holderItem.textEmployeeTime.setTextColor(context.getResources().getColor(R.color.site_font));
                holderItem.textEmployeeHours.setTextColor(context.getResources().getColor(R.color.site_font));
            } else {
                if (item.getIsActive().equals("YES")) {
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.employee_background));
                    holderItem.textEmployeeName.setTextColor(context.getResources().getColor(R.color.employee_foreground));
                    holderItem.textEmployeeTime.setTextColor(context.getResources().getColor(R.color.employee_foreground));
                    holderItem.textEmployeeHours.setTextColor(context.getResources().getColor(R.color.employee_foreground));
                } else {
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.list_even));
                    holderItem.textEmployeeName.setTextColor(context.getResources().getColor(R.color.list_font_even));
                    holderItem.textEmployeeTime.setTextColor(context.getResources().getColor(R.color.list_font_even));
                    holderItem.textEmployeeHours.setTextColor(context.getResources().getColor(R.color.list_font_even));
                }
            }

            // Header rows show only the site name and clear both other fields; employee rows show
            // "name(workingTime)" and the date span.
            if (item.getEmployee().equals("SITENAME")) {
                holderItem.textEmployeeName.setText(item.getSite());
                holderItem.textEmployeeHours.setText("");
                holderItem.textEmployeeTime.setText("");
            } else {
                holderItem.textEmployeeName.setText(item.getEmployee() + "(" + item.getWorkingTime() + ")");
                holderItem.textEmployeeTime.setText(item.getDateSpan());
            }
        }

        return convertView;
    }
}
