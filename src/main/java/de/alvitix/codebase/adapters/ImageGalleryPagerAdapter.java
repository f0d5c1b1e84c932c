package de.alvitix.codebase.adapters;

import android.view.View;

import java.util.List;

/**
 * Seiten des ViewPagers der Bildergalerie, eine View je Bild.
 */
public class ImageGalleryPagerAdapter extends FacilityPagerAdapter {

    public ImageGalleryPagerAdapter(List<View> pages) {
        super(pages);
    }
}
