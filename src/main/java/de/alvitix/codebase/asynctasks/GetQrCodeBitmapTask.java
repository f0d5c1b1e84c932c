/*
 * Renders a QR code bitmap for a given string on a background thread while holding a screen-dim
 * wake lock. It reports start, cancel and result to whichever callbacks are set at that moment.
 * TaskFragment creates the task and swaps its callbacks as the activity comes and goes, so every
 * callback call checks for null first.
 */
package de.alvitix.codebase.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.PowerManager;

import de.alvitix.codebase.utils.QrCodeUtils;

public class GetQrCodeBitmapTask extends AsyncTask<Void, Void, Bitmap> {

	private final String TAG = this.getClass().getSimpleName();

	private TaskFragment.TaskCallbacks	callbacks;
	private int							taskId;
	private PowerManager.WakeLock		wakeLock;
	private String						information;
	private boolean						isRunning;

	public GetQrCodeBitmapTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context, String information) {
		this.callbacks = callbacks;
		this.taskId = taskId;
		this.information = information;

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is only created here. onPreExecute takes it, and onPostExecute or onCancelled
		// gives it back.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setCallbacks(TaskFragment.TaskCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	protected void onPreExecute() {
		// Set on the calling thread, so a second start or a cancel right after this one sees it.
		isRunning = true;
		wakeLock.acquire();
		if (callbacks != null) {
			callbacks.onPreExecute();
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return QrCodeUtils.getQrCodeBitmap(information);
	}

	/**
	 * The release is guarded by isHeld, so a cancel never releases a lock that is not held.
	 */
	@Override
	protected void onCancelled() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (callbacks != null) {
			callbacks.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		isRunning = false;
		wakeLock.release();
		if (callbacks != null) {
			callbacks.onPostExecute(taskId, result);
		}
	}
}
