package ru.torrobex.sip.core.internal;

/**
 * Base of the Java wrappers around native objects. Keeps the native handle and frees it once,
 * through the disposer the subclass gives, when the wrapper is disposed or collected.
 */
public abstract class NativeBase {

    /**
     * Frees the native object behind a handle. Built inside the subclass's super(...) call, so it
     * holds no reference to the wrapper.
     */
    public static abstract class Disposer {
        public abstract void disposeNative(long handle);
    }

    private final long handle;
    private final Disposer disposer;
    private boolean disposed = false;

    protected NativeBase(long handle, Disposer disposer) {
        this.handle = handle;
        this.disposer = disposer;
    }

    /**
     * The handle given at construction; the native side reads it to find its object.
     */
    public final long getNativeHandle() {
        return handle;
    }

    /**
     * Frees the native object. Only the first call reaches the disposer.
     */
    public final synchronized void dispose() {
        if (disposed) return;
        disposed = true;
        if (disposer != null) disposer.disposeNative(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }
}
