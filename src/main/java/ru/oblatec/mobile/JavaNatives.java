/*
 * Native callbacks through which the Java side reports foreground state, soft-keyboard geometry,
 * visitor ids, storage availability and picked image paths.
 */
package ru.oblatec.mobile;

class JavaNatives
{
    public static native void sendIsForeground(boolean inIsForeground);
    public static native void sendKeyboardRectangle(int centerX, int centerY, int width, int height);
    public static native void sendVisitorId(String inVisitorId);
    public static native void sendStorageAvailable(boolean inStorageAvailable);
    public static native void sendSelectedImage(String inRealPath);
}
