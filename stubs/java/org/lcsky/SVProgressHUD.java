/*
 * Stand-in for the SVProgressHUD library (not served by the package registries): a plain
 * android.app.ProgressDialog with a message, kept in a static field until dismiss.
 */
package org.lcsky;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class SVProgressHUD {

    private static ProgressDialog dialog;

    private SVProgressHUD() {
    }

    /**
     * Shows a spinning progress dialog with the message over the given screen.
     * @param modal when true the dialog cannot be cancelled by the user (back key, outside touch)
     */
    public static void showInView(final Context context, final String message, final boolean modal) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                close();
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                try {
                    ProgressDialog d = new ProgressDialog(context);
                    d.setIndeterminate(true);
                    d.setMessage(message);
                    d.setCancelable(!modal);
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                    dialog = d;
                } catch (RuntimeException e) {
                    dialog = null;
                }
            }
        });
    }

    public static void dismiss(Context context) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private static void close() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (RuntimeException ignored) {
                // the window of a finished activity is already gone
            }
            dialog = null;
        }
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
