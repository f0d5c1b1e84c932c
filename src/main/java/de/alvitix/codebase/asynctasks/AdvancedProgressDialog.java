/*
 * Builds and shows a spinner dialog in one call. Every shorter show overload fills in defaults and
 * passes on to the six-argument version. That version creates the dialog with its own style,
 * applies the cancel settings and the title, adds a progress bar as content and makes the dialog
 * visible before returning it.
 */
package de.alvitix.codebase.asynctasks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.alvitix.codebase.R;

public class AdvancedProgressDialog extends Dialog {

	public AdvancedProgressDialog(Context context) {
		super(context, R.style.AdvancedProgressDialog);
	}
	
	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}
	
	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}
	
	/**
	 * The three- and four-argument overloads arrive here with cancelable false and no cancel
	 * listener. The returned dialog is already showing, so the caller keeps it only to dismiss it
	 * later.
	 */
	public static AdvancedProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

		AdvancedProgressDialog dialog = new AdvancedProgressDialog(context);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.setTitle(title);
		ProgressBar progressBar = new ProgressBar(context);
		dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.show();

		return dialog;
	}
}
