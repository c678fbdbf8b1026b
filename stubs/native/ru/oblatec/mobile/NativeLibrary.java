// Stand-in for the app's native Qt library: Robolectric shadows of the native methods of JavaNatives
// and Proxy (named in robolectric.properties) that record each call, in order, and print it.
package ru.oblatec.mobile;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeLibrary
{
    /** Every call that reached the native side, as "name arg arg ...". */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String inCall)
    {
        System.out.println("native: " + inCall);
        calls.add(inCall);
    }

    @Implements(JavaNatives.class)
    public static class ShadowJavaNatives
    {
        @Implementation
        protected static void sendIsForeground(boolean inIsForeground) {
            record("sendIsForeground " + inIsForeground);
        }

        @Implementation
        protected static void sendKeyboardRectangle(int centerX, int centerY, int width, int height) {
            record("sendKeyboardRectangle " + centerX + " " + centerY + " " + width + " " + height);
        }

        @Implementation
        protected static void sendVisitorId(String inVisitorId) {
            record("sendVisitorId " + inVisitorId);
        }

        @Implementation
        protected static void sendStorageAvailable(boolean inStorageAvailable) {
            record("sendStorageAvailable " + inStorageAvailable);
        }

        @Implementation
        protected static void sendSelectedImage(String inRealPath) {
            record("sendSelectedImage " + inRealPath);
        }
    }

    @Implements(Proxy.class)
    public static class ShadowProxy
    {
        @Implementation
        protected static void start() {
            record("Proxy.start");
        }
    }
}
