/*
 * AsyncTask that deletes the first path passed to execute() in the background. It then hands the
 * boolean result of File.delete() to the callback on the main thread.
 */
package com.obratix.sirinebulanramadhan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told whether the file was deleted
     */
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. delete() returns false when the file is absent or cannot be
        // removed, and it removes a directory only if the directory is empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
