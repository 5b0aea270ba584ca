/*
 * Deletes each given path on a background thread and hands one overall result to the listener on
 * the main thread; a file that is already missing counts as deleted, and an empty list reports
 * success.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths are given to execute, then tells the listener on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // delete also fails on a missing file, so the exists check treats that as done; one
            // file that remains makes the result false while the rest are still tried.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.listener != null) {
            this.listener.onResult(success);
        }
    }
}
