/*
 * Stand-in for the platform's hidden install observer interface, absent from the SDK the app
 * builds against: only the callback and the Stub base class the app extends.
 */
package android.content.pm;

import android.os.RemoteException;

public interface IPackageInstallObserver {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub implements IPackageInstallObserver {
    }
}
