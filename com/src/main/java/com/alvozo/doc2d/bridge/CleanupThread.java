/*
 * A thread that, when run, shuts down the native bridge.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.doc.bridge.NativeBridge;

class CleanupThread extends Thread {

    public void run() {
        NativeBridge.shutdown();
    }
}
