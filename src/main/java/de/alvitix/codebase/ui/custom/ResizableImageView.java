package de.alvitix.codebase.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Eine {@link ImageView} mit der das Bild so groß wie möglich angezeigt wird
 * 
 */
public class ResizableImageView extends ImageView {

	/**
	 * Konstruktor.
	 * 
	 * @param context
	 *            Context
	 */
	public ResizableImageView(Context context) {
		super(context);
	}

	/**
	 * Konstruktor.
	 * 
	 * @param context
	 *            Context der ImageView
	 * @param attrs
	 *            Attribute der ImageView
	 */
	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Konstruktor.
	 * 
	 * @param context
	 *            Context der ImageView
	 * @param attrs
	 *            Attribute der ImageView
	 * @param defStyle
	 *            Style der ImageView
	 */
	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Ermittelt die Größe des Bildes
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		if (d != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);

			int intrinsicWidth = d.getIntrinsicWidth();
			// Drawables without an intrinsic size report -1, so they fall back to the default
			// measurement.
			if (intrinsicWidth > 0) {
				// The height keeps the drawable's aspect ratio at the full offered width and
				// ignores the height spec. Example: width 1080 and a 400x300 drawable give
				// 1080*300/400 = 810. Integer division truncates.
				int height = width * d.getIntrinsicHeight() / intrinsicWidth;
				setMeasuredDimension(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
