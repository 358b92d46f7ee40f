package com.mivorio.dev677517.app706265;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports the outcome on it. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
