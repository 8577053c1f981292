package com.alvozo.doc.bridge;

/**
 * Class <code>CallState</code> holds the pending native call code, its arguments
 * and its results, shared between NativeBridge and NativeCallWorker.
 *
 * @see NativeBridge
 */
class CallState {
    /**
     * Starts at NativeBridge.CALL_NONE, so the worker starts out idle.
     */
    int callCode = NativeBridge.CALL_NONE;
    Object result = null;
    RuntimeException error = null;
    long longResult;
    int intResult;
    boolean boolResult;

    /**
     * Indexed by parameter position. Calls shown use indices 0 to 7.
     */
    Object[] objectArgs = new Object[64];
    int[] intArgs = new int[64];
    long[] longArgs = new long[64];
    boolean[] boolArgs = new boolean[64];
    String libVersion;
}
