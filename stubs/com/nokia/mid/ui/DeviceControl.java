/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DeviceControl), which no package registry
 * serves. It holds only the members the project calls. There is no device to drive, so it
 * just keeps the values set.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static final int[] lights = new int[2];

    private DeviceControl() {
    }

    /**
     * Sets light num (0 = display backlight, 1 = keypad) to level 0..100.
     */
    public static void setLights(int num, int level) {
        if (num >= 0 && num < lights.length) {
            lights[num] = level;
        }
    }
}
