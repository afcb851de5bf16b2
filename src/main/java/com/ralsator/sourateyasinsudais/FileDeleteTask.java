package com.ralsator.sourateyasinsudais;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
