/*
 * Stand-in for the Samsung phone's backlight device (com.samsung.util.LCDLight), which no
 * registry serves. It keeps the light's state and prints it when it changes.
 */
package com.samsung.util;

public class LCDLight {
    private static boolean lit;

    public static boolean isSupported() {
        return true;
    }

    public static void on(int ms) {
        set(true);
    }

    public static void off() {
        set(false);
    }

    public static boolean isOn() {
        return lit;
    }

    private static void set(boolean on) {
        if (lit != on) {
            lit = on;
            System.out.println("LCDLight " + (on ? "on" : "off"));
        }
    }
}
