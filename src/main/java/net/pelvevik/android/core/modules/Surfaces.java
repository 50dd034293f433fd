/*
 * Transferable wrapper that lets a surface list be saved and handed to modules as one object; the
 * list is kept as given, not copied.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Surfaces implements Transferable {

    private final List<Surface> surfaceList;

    public Surfaces(List<Surface> surfaceList) {
        this.surfaceList = surfaceList;
    }

    public List<Surface> getSurfaceList() {
        return surfaceList;
    }
}
