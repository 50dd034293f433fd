package net.pelvevik.android.core.modules;

/**
 * Configuration that Core hands to every module: Beacons, Surfaces or Settings.
 */
public interface Transferable {
}
