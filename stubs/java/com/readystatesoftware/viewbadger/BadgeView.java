/*
 * Stand-in for the ViewBadger library's BadgeView (not served by the package registries):
 * a small red count label shown at the top-right corner of a target view. Only the members the
 * app calls (constructor, show, hide; setText is TextView's own).
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class BadgeView extends TextView {

    /** The badge last made for each target: a new badge replaces the older one on the same target. */
    private static final Map<View, BadgeView> CURRENT = new WeakHashMap<View, BadgeView>();

    private final View target;
    /** Set when the badge is drawn on the target's overlay (target without a usable parent). */
    private OverlayBadge overlay;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        float density = context.getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (18 * density));
        setPadding((int) (5 * density), (int) (1 * density), (int) (5 * density), (int) (1 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(9 * density);
        setBackground(background);
        setVisibility(View.GONE);

        BadgeView previous = CURRENT.put(target, this);
        if (previous != null) {
            previous.detach();
        }
        attach();
    }

    public void show() {
        setVisibility(View.VISIBLE);
        if (overlay != null) {
            overlay.setBounds(0, 0, target.getWidth(), target.getHeight());
            target.getOverlay().remove(overlay);
            target.getOverlay().add(overlay);
            target.invalidate();
        }
    }

    public void hide() {
        setVisibility(View.GONE);
        if (overlay != null) {
            target.getOverlay().remove(overlay);
            target.invalidate();
        }
    }

    /** Puts the badge beside the target: in a FrameLayout that takes the target's place, or on its overlay. */
    private void attach() {
        ViewGroup parent = target.getParent() instanceof ViewGroup ? (ViewGroup) target.getParent() : null;
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        if (parent instanceof Container) {
            parent.addView(this, badgeParams);
        } else if (parent != null && !(parent instanceof AdapterView)) {
            Container container = new Container(getContext());
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, badgeParams);
            if (targetParams != null) {
                parent.addView(container, index, targetParams);
            } else {
                parent.addView(container, index);
            }
        } else {
            overlay = new OverlayBadge();
        }
    }

    private void detach() {
        hide();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** The FrameLayout that holds a target and its badge. */
    private static final class Container extends FrameLayout {
        Container(Context context) {
            super(context);
        }
    }

    /** Draws the badge at the target's top-right corner when it cannot be placed in the layout. */
    private final class OverlayBadge extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measure(unspecified, unspecified);
            layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            canvas.save();
            canvas.translate(target.getWidth() - getMeasuredWidth(), 0);
            BadgeView.this.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
