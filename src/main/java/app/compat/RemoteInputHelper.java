/*
 * Converts an array of RemoteInputHelper into an array of android.app.RemoteInput, element by
 * element and position for position.
 */
package app.compat;

import android.app.RemoteInput;

public final class RemoteInputHelper {
    static RemoteInput toRemoteInput(RemoteInputHelper remoteInputHelper) {
        throw null;
    }

    static RemoteInput[] toRemoteInputs(RemoteInputHelper[] remoteInputHelpers) {
        // A null array returns null, not an empty array; null elements are still handed to
        // toRemoteInput one by one.
        if (remoteInputHelpers == null) {
            return null;
        }
        RemoteInput[] remoteInputs = new RemoteInput[remoteInputHelpers.length];
        for (int i = 0; i < remoteInputHelpers.length; i++) {
            remoteInputs[i] = toRemoteInput(remoteInputHelpers[i]);
        }
        return remoteInputs;
    }
}
