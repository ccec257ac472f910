package com.evvirel.pdfreader;

/**
 * The project's background task type. It is the platform AsyncTask under the project's own name:
 * doInBackground runs on a worker thread, onPreExecute and onPostExecute on the UI thread, and
 * execute() runs tasks one after another on the platform's serial executor.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
