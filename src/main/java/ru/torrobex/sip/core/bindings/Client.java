package ru.torrobex.sip.core.bindings;

import java.util.List;

import ru.torrobex.sip.core.internal.NativeBase;

/**
 * Java face of the native library instance. Its handle is freed through disposeNativeHandle.
 */
public final class Client extends NativeBase {

    /**
     * make() must run first to create the native instance. cacheThisInstance runs after super has
     * stored the handle, so native code sees a fully set handle.
     */
    public Client() {
        // the handle points to the native library instance
        this(make(), // handle
                null); // don't save any java dependency ref
        // cache my instance in jni
        cacheThisInstance();
    }

    /**
     * cross_thread_dependency is accepted but not stored.
     */
    protected Client(final long handle, final Object cross_thread_dependency) {
        super(handle, // handle in native
                new Disposer() { // disposer (inherited by NativeBase)
                    public void disposeNative(final long handle) {
                        disposeNativeHandle(handle);
                    }
                });
    }

    private static native long make();

    private native void cacheThisInstance();

    private static native void disposeNativeHandle(final long handle);

    public native List<String> getRenderers();
    public native RendererConfiguration getRendererConf(final String sink_id);
    public native boolean addRenderer(final String sink_id, final long old_win_id, final long win_id);
    public native void updateRendererDims(final String sink_id, final int height, final int width);
    public native void removeRenderer(final String sink_id);

    public native int exit();

    public native boolean initLibrary(final int interval);

    public native boolean startLibrary(final String args, final String args2);
    // let the caller inject its own implementation
    public native void loadSignals(final CallNotifier callCallbackHandler,
        final ConfigurationNotifier configHandler,
        final PresenceNotifier presenceHandler,
        final VideoNotifier videoHandler
      );
};
