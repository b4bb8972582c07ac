package com.Valratro.ManaqibNurulBurhanFull;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether all went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeletionCallback {
        void onComplete(boolean success);
    }

    private final DeletionCallback callback;

    public FileDeleter(DeletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean success = true;
        for (String path : paths) {
            // &= rather than &&, so every path is tried even after one fails; a single failure
            // makes the result false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
