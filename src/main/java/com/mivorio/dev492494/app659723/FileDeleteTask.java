/*
 * Deletes a batch of file paths on a background thread and reports one combined result to a
 * callback on the main thread.
 */
package com.mivorio.dev492494.app659723;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its callback, on the main thread, whether every one is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted. Only an existing file that fails to delete
            // marks the batch failed, and the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}
