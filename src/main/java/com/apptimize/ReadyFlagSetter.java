/*
 * Sets gate.ready while holding gate.lock, then runs gate.callback after that lock is released.
 */
package com.apptimize;

class ReadyFlagSetter extends DebugFlags {
    final ReadyGate gate;

    ReadyFlagSetter(ReadyGate gate) {
        this.gate = gate;
    }

    @Override
    public void run() {
        synchronized (gate.lock) {
            gate.ready = true;
        }
        gate.callback.run();
    }
}
