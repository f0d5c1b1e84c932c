/*
 * Keeps the QR code task alive across activity recreation. The fragment is retained and holds the
 * task. On attach it hands the task the current activity as callbacks, and on detach it clears
 * them, so no result goes to a destroyed activity. At most one task runs at a time, and destroying
 * the fragment cancels it.
 */
package de.alvitix.codebase.asynctasks;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TaskFragment extends Fragment {

	public interface TaskCallbacks {
		public void onPreExecute();

		public void onProgressUpdate(int percent);

		public void onCancelled();

		/**
		 * taskId tells the receiver which task finished. obj is the result, which is a Bitmap for
		 * GET_QRCODE_BITMAP_TASK.
		 */
		public void onPostExecute(int taskId, Object obj);
	}

	public final static int GET_QRCODE_BITMAP_TASK = 1;

	private GetQrCodeBitmapTask				getQrCodeBitmapTask;
	private TaskCallbacks					mCallbacks;

	public boolean taskIsRunning() {
		return this.getQrCodeBitmapTask != null && this.getQrCodeBitmapTask.isRunning();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof TaskCallbacks)) {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}

		mCallbacks = (TaskCallbacks) activity;
		// A task still running from before a recreation delivers to the new activity.
		if (getQrCodeBitmapTask != null) {
			getQrCodeBitmapTask.setCallbacks(mCallbacks);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelGetQrCodeBitmapTask();
	}

	/**
	 * A request made while a task is running is ignored, so the code for the earlier string is the
	 * one delivered.
	 */
	public void startGetQrCodeBitmapTask(String information) {
		if (getQrCodeBitmapTask == null || !getQrCodeBitmapTask.isRunning()) {
			getQrCodeBitmapTask = new GetQrCodeBitmapTask(mCallbacks, GET_QRCODE_BITMAP_TASK, getActivity(), information);
			getQrCodeBitmapTask.execute();
		}
	}

	public void cancelGetQrCodeBitmapTask() {
		if (getQrCodeBitmapTask != null && getQrCodeBitmapTask.isRunning()) {
			// With cancel(false), doInBackground still runs to its end, but the callbacks get
			// onCancelled instead of onPostExecute.
			getQrCodeBitmapTask.cancel(false);
			getQrCodeBitmapTask = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
		if (getQrCodeBitmapTask != null) {
			getQrCodeBitmapTask.setCallbacks(null);
		}
	}
}
