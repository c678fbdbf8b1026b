/*
 * Declares the native start routine that NetworkService runs on each start command.
 */
package ru.oblatec.mobile;

public class Proxy {
    public static native void start();
}
