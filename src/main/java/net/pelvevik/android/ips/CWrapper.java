/*
 * Loads the native library on construction and keeps the single object that a() returns; every
 * other native method takes that object as its first argument, so callers pass getHandle() each
 * time.
 */
package net.pelvevik.android.ips;

/**
 * Wrapper around the native positioning library; the native method names are bound by JNI.
 */
final class CWrapper {

    private final Object handle;

    public CWrapper() throws NativeInitException {
        System.loadLibrary(AppConstants.decode(""));
        this.handle = this.a();
        // A null result from a() aborts construction with NativeInitException, so a built instance
        // always holds a non-null handle.
        if (this.handle == null) {
            throw new NativeInitException();
        }
    }

    public Object getHandle() {
        return handle;
    }

    public native Object a();

    public native int b(Object handle, String encryptedString, int valueLength, long timestamp, double rssi);

    public native int c(Object handle, long timestamp, double heading);

    public native int d(Object handle, long timestamp);

    public native double e(Object handle);

    public native double f(Object handle);

    public native int g(Object handle);

    public native String h(Object handle);
}
