package de.alvitix.codebase.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Seiten des ViewPagers mit den Standorten, eine View je Standort.
 */
public class FacilityPagerAdapter extends PagerAdapter {

    /**
     * Die Liste wird nicht kopiert; der Aufrufer baut sie neu auf und setzt danach einen neuen
     * Adapter.
     */
    protected List<View> pages;

    public FacilityPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        // Eine Seite kann noch an einem alten ViewPager hängen (z.B. nach einer Drehung, weil das
        // Fragment erhalten bleibt); sie muss erst von dort entfernt werden.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Entfernt wird die übergebene Seite selbst, denn die Liste kann schon neu gefüllt sein.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
