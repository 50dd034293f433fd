package net.pelvevik.android.ips;

/**
 * The native positioning engine gave no handle.
 */
final class NativeInitException extends Exception {
}
