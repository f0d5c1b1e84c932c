/*
 * Feeds a navigation drawer list that mixes clickable MenuDrawerItem rows with MenuDrawerCategory
 * headers. Two view types keep recycled rows from crossing layouts, and only item rows are
 * enabled. The row at position 1 also gets a badge with the number of unread site news, read from
 * the database each time it is bound. When the row at activePosition is bound, its view is handed
 * to the registered MenuListener.
 */
package de.alvitix.codebase.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.MenuDrawerCategory;
import de.alvitix.codebase.model.MenuDrawerItem;
import de.alvitix.codebase.persistence.SqlManager;

import java.util.List;

public class MenuDrawerAdapter extends BaseAdapter {

    /**
     * Receives the freshly bound view of the active row each time that row is rendered.
     */
    public interface MenuListener {
        void onActiveViewChanged(View view);
    }

    private Context context;
    private MenuListener listener;
    private List<Object> items;
    private BadgeView badgeView;

    /**
     * -1 matches no position, so no row is reported as active until setActivePosition is called.
     */
    private int activePosition = -1;

    public MenuDrawerAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Items are type 0 and everything else type 1; the values must stay below
        // getViewTypeCount, which is 2.
        return getItem(position) instanceof MenuDrawerItem ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Categories are disabled, so only MenuDrawerItem rows respond to taps; areAllItemsEnabled
        // returning false makes the list consult this per row.
        return getItem(position) instanceof MenuDrawerItem;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);

        if (item instanceof MenuDrawerItem) {
            if (convertView == null) {
                final int layout = R.layout.menudrawer_row_item;
                convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            }

            final TextView text = ((TextView) convertView.findViewById(R.id.text));
            final MenuDrawerItem menuDrawerItem = (MenuDrawerItem) item;
            text.setText(menuDrawerItem.getTitle());

            // the second entry shows the number of unread site news as a badge
            if (position == 1) {
                // The unread count is queried on every bind of this row, so the badge follows the
                // database whenever the list redraws.
                int cnt = SqlManager.getInstance().getNumberOfUnreadSiteInfoNews();

                // A new BadgeView is created each time the count is positive. The field keeps only
                // the latest one, so it is hidden before the row is bound again.
                if (badgeView != null)
                    badgeView.hide();
                if (cnt > 0) {
                    badgeView = new BadgeView(context, text);
                    badgeView.setText(String.valueOf(cnt));
                    badgeView.show();
                }
            }

            // Alternating menu colors are applied only to item rows; categories keep their
            // layout's look.
            if (position % 2 == 1) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.menu_even));
                text.setTextColor(context.getResources().getColor(R.color.menu_font_even));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.menu_odd));
                text.setTextColor(context.getResources().getColor(R.color.menu_font_odd));
            }
        }

        // Category rows inflate their own layout; the type 1 view type ensures a recycled
        // convertView here is a category view.
        if (item instanceof MenuDrawerCategory) {
            if (convertView == null) {
                final int layout = R.layout.menudrawer_category_item;
                convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            }

            final TextView txt = ((TextView) convertView.findViewById(R.id.text));
            final MenuDrawerCategory menuDrawerCategory = (MenuDrawerCategory) item;
            txt.setText(menuDrawerCategory.getTitle());
        }

        // The position is stored under a dedicated tag key so the listener can tell which row a
        // view belongs to.
        convertView.setTag(R.id.mdActiveViewPosition, position);

        // setListener must have been called before the active row is bound, since the listener is
        // used without a null check.
        if (position == activePosition) {
            listener.onActiveViewChanged(convertView);
        }

        return convertView;
    }

}
