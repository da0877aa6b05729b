/*
 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so a
 * listener must keep view work out of loadInBackground. When the listener is a Fragment, the
 * background load is skipped once it has no activity, and updateUI also needs a view. preconfigure
 * always runs.
 */
package com.gardelor.buysellxch.threads;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * Runs a screen's slow work off the UI thread: preconfigure before, loadInBackground on the
 * background thread, updateUI after, each with the callback id the task was made with.
 */
public class AsyncUITask extends AsyncTask<Void, Void, Void> {

	/**
	 * One implementation can serve several tasks by switching on the callback id it gets back.
	 */
	public interface IUIExpensiveTask {
		void preconfigure(int callbackid);

		void loadInBackground(int callbackid);

		void updateUI(int callbackid);
	}

	private IUIExpensiveTask listener;
	private int callbackid;

	public AsyncUITask(IUIExpensiveTask listener, int callbackid) {
		this.listener = listener;
		this.callbackid = callbackid;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.preconfigure(callbackid);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Skips the load when a fragment listener has lost its activity. A listener that is not a
		// Fragment always loads.
		if (!isDetached()) {
			listener.loadInBackground(callbackid);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Both checks run again after the load, because the fragment may have been detached or
		// lost its view while the background work ran.
		if (!isDetached() && !hasNoView()) {
			listener.updateUI(callbackid);
		}
	}

	private boolean isDetached() {
		// Only Fragment listeners can ever count as detached; any other listener is treated as
		// attached.
		return listener instanceof Fragment && ((Fragment) listener).getActivity() == null;
	}

	/**
	 * A screen whose view is gone (replaced, kept on the back stack) is not updated: it loads
	 * again when it gets a new view.
	 */
	private boolean hasNoView() {
		return listener instanceof Fragment && ((Fragment) listener).getView() == null;
	}
}
