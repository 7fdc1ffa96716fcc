package com.meldavo.CM.music;

import android.os.AsyncTask;

import java.io.File;


/** Deletes files off the main thread and reports on the main thread **/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onResult(boolean success);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	/**
	 * Succeeds when every file is gone afterwards, so a file that was already missing counts.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
