package de.alvitix.codebase.adapters;

import android.view.View;

import java.util.List;

/**
 * Seiten des ViewPagers mit den News, eine View je News. Das Tag jeder Seite ist die ID der News.
 */
public class NewsPageAdapter extends FacilityPagerAdapter {

    public NewsPageAdapter(List<View> pages) {
        super(pages);
    }

    /**
     * Gibt die Seite an der übergebenen Position zurück.
     *
     * @param position Die Position der Seite
     * @return Die View der Seite
     */
    public View getItem(int position) {
        return pages.get(position);
    }
}
