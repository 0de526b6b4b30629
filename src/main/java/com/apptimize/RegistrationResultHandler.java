/*
 * Writes the registration answer into the manager's pendingSetup.
 */
package com.apptimize;

/**
 * Takes the answer of the pairing registration for its manager, which activates pairing on it in awaitInit.
 */
class RegistrationResultHandler {
    final RegistrationCheckTask task;

    RegistrationResultHandler(RegistrationCheckTask task) {
        this.task = task;
    }

    void onResult(boolean registered) {
        // Each answer overwrites the last, so with repeated checks the latest one wins.
        task.registration.manager.pendingSetup.set(registered);
    }
}
