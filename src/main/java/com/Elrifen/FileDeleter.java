package com.Elrifen;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and tells the callback on the main thread whether it is gone. */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean isSuccess);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and calling with no path throws. The result is also false
        // when the file did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Runs on the main thread, and is not called when the task is cancelled.
        callback.onResult(isSuccess);
    }
}
