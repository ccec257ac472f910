package com.evvirel.archive.download.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of ArchiveDownloadServices, written by hand in the shape the aidl tool
 * generates. Only the local side exists: onBind returns a Stub, and nothing binds to it remotely.
 */
public interface IDownloadService extends IInterface {

    void startManage() throws RemoteException;

    void addTask(String url, String issueId, boolean isUnzip) throws RemoteException;

    void pauseTask(String issueId) throws RemoteException;

    void deleteTask(String issueId) throws RemoteException;

    void continueTask(String issueId) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {

        private static final String DESCRIPTOR = "com.evvirel.archive.download.services.IDownloadService";

        public Stub() {
            // queryLocalInterface on this binder then returns the service object itself.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
