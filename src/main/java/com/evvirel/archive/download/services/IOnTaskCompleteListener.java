package com.evvirel.archive.download.services;

/**
 * Callback of a finished background task; the meaning of result is up to the task (a downloaded
 * text, an issue or publication id, an account name), and null means nothing was obtained.
 */
public interface IOnTaskCompleteListener {

    void onTaskComplete(String result);
}
