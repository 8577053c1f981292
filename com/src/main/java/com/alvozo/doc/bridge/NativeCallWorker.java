/*
 * Runs on a single daemon thread that performs every native call requested through NativeBridge.
 * It holds the shared CallState monitor for its whole life, giving it up only while waiting, so
 * each native method runs while the caller stays blocked in awaitIdle. For a pending call code it
 * reads the arguments from the slots NativeBridge filled, calls the matching NativeProducer
 * method, and stores the return value in the field for its type. A thrown exception or error goes
 * into error instead. Every call, failed or not, ends with callCode reset to CALL_NONE and a
 * notifyAll.
 */
package com.alvozo.doc.bridge;

import com.alvozo.coreserver.XrefResolver;
import com.alvozo.util.Status;

import java.util.Properties;

/**
 * Class <code>NativeCallWorker</code> which is used as communication between C and Java.
 * Checks current steps which should be executed in C, and after execution send C result to Java thread.
 *
 * @see NativeBridge
 */
class NativeCallWorker extends Thread
{
    /**
     * NativeBridge creates the one instance in a static field, so the thread starts when that
     * class is initialized.
     */
    public NativeCallWorker()
    {
        // Makes the endless loop unable to keep the JVM alive. It must come before start, since
        // setDaemon throws on a started thread.
        setDaemon( true );
        // The thread may run before the constructor returns, which is harmless because run reads
        // only NativeBridge.state and no fields of this object.
        start();
    }

    //Total time spent in native calls
    static long totalCallTime = 0;

    /**
     * run method
     * Check which call is invoked by setting call code, and according to it makes decision which method in NativeProducer should be called,
     * prepare that call and send as a result.
     */
    @Override
    public void run()
    {
        // This is the same object awaitIdle synchronizes on, so its monitor orders every write to
        // the call fields between the two threads.
        CallState state = NativeBridge.state;

        // The monitor is taken outside the loop and released only inside wait. While a native call
        // runs, no caller can return from awaitIdle.
        synchronized (state)
        {
            for (;;)
            {
                // Checked before waiting, so a call posted before this thread first reached wait
                // is still picked up without needing a notify.
                if (state.callCode == NativeBridge.CALL_NONE)
                {
                    try
                    {
                        // Stays parked here until awaitIdle's notifyAll. On wakeup the loop
                        // rechecks callCode, which also covers a spurious return.
                        state.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is printed and otherwise ignored; the loop simply checks
                        // callCode again.
                        e.printStackTrace();
                    }
                } else
                {
                    // Logs at level 4 before the call and again afterwards. callCode is still set
                    // at both points, so both lines name the same code.
                    Status.log( 4, "+Native Call:"+state.callCode );
                    // Wall-clock milliseconds, so a call shorter than the clock's resolution can
                    // count as 0.
                    long startTime = System.currentTimeMillis();
                    try
                    {
                        // Each case reads arguments from the slot of their parameter position and
                        // writes exactly one result field, or none for void calls. Objects go to
                        // result, primitives to longResult, intResult or boolResult, and the
                        // version string to libVersion. Fields not written keep their earlier
                        // values.
                        switch( state.callCode )
                        {
                            case NativeBridge.CALL_LOAD_DOCUMENT:
                                // These casts must match what NativeBridge.loadDocument stored. A
                                // mismatch throws ClassCastException, which the catch below hands
                                // back to the caller.
                                state.result = NativeProducer.loadDocument( (Properties) state.objectArgs[ 0 ],
                                                                            (String[]) state.objectArgs[ 1 ],
                                                                            (Properties[]) state.objectArgs[ 2 ],
                                                                            (XrefResolver) state.objectArgs[ 3 ] );
                                break;
                            case NativeBridge.CALL_LOAD_3D_DOCUMENT:
                                state.result = NativeProducer.load3DDocument( (Properties) state.objectArgs[ 0 ],
                                                                            (String[]) state.objectArgs[ 1 ],
                                                                            (Properties[]) state.objectArgs[ 2 ],
                                                                            (XrefResolver) state.objectArgs[ 3 ] );
                                break;
                            case NativeBridge.CALL_LOAD_3D_DATA:
                                state.result = NativeProducer.load3DData( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_UNLOAD_DOCUMENT:
                                NativeProducer.unloadDocument( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_GET_DOCUMENT_PROPERTIES:
                                state.result = NativeProducer.getDocumentProperties( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_LOAD_SYMBOL:
                                state.longResult = NativeProducer.loadSymbol( (byte[]) state.objectArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_UNLOAD_SYMBOL:
                                NativeProducer.unloadSymbol( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_GET_PAGE_PROPERTIES:
                                state.result = NativeProducer.getPageProperties( state.longArgs[ 0 ], state.intArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_PAGE_RESOLUTION:
                                state.result = NativeProducer.getPageResolution( state.longArgs[ 0 ], state.intArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_PAGE_BOUNDS:
                                state.result = NativeProducer.getPageBounds( state.longArgs[ 0 ], state.intArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_LAYER_PROPERTIES:
                                state.result = NativeProducer.getLayerProperties( state.longArgs[ 0 ], state.longArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_LAYERS:
                                state.result = NativeProducer.getLayers( state.longArgs[ 0 ], state.intArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_LAYER_TYPE:
                                state.intResult = NativeProducer.getLayerType( state.longArgs[ 0 ], state.longArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_LAYER_AS_DS2:
                                state.result = NativeProducer.getLayerAsDS2( state.longArgs[ 0 ], state.longArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_LAYER_AS_SYMBOL:
                                state.result = NativeProducer.getLayerAsSymbol( state.longArgs[ 0 ], state.intArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_LAYER_AS_RASTER:
                                state.longResult = NativeProducer.getLayerAsRaster( state.longArgs[ 0 ], state.longArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_LOAD_RASTER:
                                state.longResult = NativeProducer.loadRaster( (byte[]) state.objectArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_UNLOAD_RASTER:
                                NativeProducer.unloadRaster( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_LOAD_MARKUPS_AS_DOCUMENT:
                                state.boolResult = NativeProducer.loadMarkupsAsDocument( state.longArgs[ 0 ], (byte[]) state.objectArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_MARKUPS_AS:
                                state.result = NativeProducer.getMarkupsAs( state.longArgs[ 0 ], state.intArgs[ 1 ], state.intArgs[ 2 ] );
                                break;
                            case NativeBridge.CALL_UNLOAD_MARKUP_DOCUMENT:
                                NativeProducer.unloadMarkupDocument( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_GET_MARKUP_PAGE_COUNT:
                                state.intResult = NativeProducer.getMarkupPageCount( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_GET_RASTER_REGION:
                                // The arguments come from longArgs[0], intArgs[1] to intArgs[6]
                                // and boolArgs[7], the exact slots NativeBridge.getRasterRegion
                                // filled.
                                state.result = NativeProducer.getRasterRegion( state.longArgs[ 0 ], state.intArgs[ 1 ],
                                                                               state.intArgs[ 2 ], state.intArgs[ 3 ], state.intArgs[ 4 ],
                                                                               state.intArgs[ 5 ], state.intArgs[ 6 ], state.boolArgs[ 7 ] );
                                break;
                            case NativeBridge.CALL_GET_THUMBNAIL:
                                // Reads longArgs[0] and intArgs[1] to intArgs[5], the slots
                                // NativeBridge.getThumbnail filled in parameter order.
                                state.result = NativeProducer.getThumbnail( state.longArgs[ 0 ], state.intArgs[ 1 ],
                                                                            state.intArgs[ 2 ], state.intArgs[ 3 ],
                                                                            state.intArgs[ 4 ], state.intArgs[ 5 ] );
                                break;
                            case NativeBridge.CALL_UNLOAD_PAGE:
                                NativeProducer.unloadPage( state.longArgs[ 0 ], state.intArgs[ 1 ] );
                                break;
                            case NativeBridge.CALL_GET_GLYPHS:
                                // faceNo was widened to int when stored, so narrowing it back to
                                // short gives the original value.
                                state.result = NativeProducer.getGlyphs( (String) state.objectArgs[ 0 ],
                                                                         (short) state.intArgs[ 1 ],
                                                                         (short[]) state.objectArgs[ 2 ] );
                                break;
                            case NativeBridge.CALL_GET_RASTER_INFO:
                                state.result = NativeProducer.getRasterInfo( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_GET_PALETTE:
                                state.result = NativeProducer.getPalette( state.longArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_STARTUP:
                                state.boolResult = NativeProducer.startup( (Properties) state.objectArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_SHUTDOWN:
                                NativeProducer.shutdown();
                                break;
                            case NativeBridge.CALL_GET_FILE_FORMAT:
                                state.intResult = NativeProducer.getFileFormat( (String) state.objectArgs[ 0 ] );
                                break;
                            case NativeBridge.CALL_GET_IMAGE_LIB_VER:
                                // The version string has its own field, and only this case writes
                                // it.
                                state.libVersion = NativeProducer.getImageLibVer();
                                break;
                            default:
                                // An unrecognised code is reported through error like a failed
                                // call. callCode is still reset below, so the caller is released
                                // rather than left blocked.
                                state.error = new IllegalArgumentException( "Unknown function" );
                                break;
                        }

                    } catch (RuntimeException | Error e)
                    {
                        // Handed to the caller through error, which awaitIdle rethrows; an Error
                        // such as a link error goes wrapped, so this thread keeps serving calls.
                        // Result fields keep whatever they held before.
                        e.printStackTrace();
                        state.error = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException( e );
                    }
                    //Log the time spent
                    long callTime = System.currentTimeMillis() - startTime;
                    Status.log( 4, "-Native Call:"+state.callCode+" time:"+callTime);
                    // Accumulates elapsed time across calls; for example, calls of 40 ms and 15 ms
                    // leave it at 55. Only this thread writes it, and only while holding the state
                    // monitor.
                    totalCallTime += callTime;
                    Status.log( 4, "Total time:"+totalCallTime);

                    // Reset only after result and error have been written, so by the time
                    // awaitIdle sees CALL_NONE the outcome is already in place.
                    state.callCode = NativeBridge.CALL_NONE;
                    // Wakes the caller blocked in awaitIdle. The caller cannot proceed until this
                    // thread waits again at the top of the loop and releases the monitor.
                    state.notifyAll();
                }
            }
        }
    }
}
