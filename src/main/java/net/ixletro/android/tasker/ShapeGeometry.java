/*
 * One helper that caps a shape's corner radius.
 */
package net.ixletro.android.tasker;

/**
 * Geometry of shape elements.
 */
final class ShapeGeometry {
    private ShapeGeometry() {
    }

    /**
     * A corner radius past half the shorter side would make the corners overlap.
     */
    static int maxCornerRadius(int width, int height) {
        // Integer division rounds down; for example, 101 by 60 gives 30.
        return Math.min(width, height) / 2;
    }
}
