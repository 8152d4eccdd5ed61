/*
 * Groups int constants into nested classes for gesture state, finger count and text placement.
 * Values are unique only within a group, so DRAG and SINGLE are both 1.
 */
package com.telvifen.apps.postexoma.paint;

public class Constant {
    public static class GestureState {
        public static final int NONE = 0;
        public static final int DRAG = 1;
        public static final int ZOOM = 2;
    }

    public static class GestureFingers {
        public static final int SINGLE = 1;
        public static final int DOUBLE = 2;
    }

    public static class TextGravity {
        public static final int FREE = 1;
        public static final int CENTER = 2;
        public static final int CENTER_HORIZONTAL = 3;
        public static final int CENTER_VERTICAL = 4;
    }
}
