// Stand-in for the handset's vibration motor (com.samsung.util), which no registry serves. It makes
// no motion: start and stop write one line on standard output saying what the handset would do.
package com.samsung.util;

public class Vibration {
    public static void start(int duration, int strength) {
        System.out.println("Vibration: start for " + duration + " at strength " + strength);
    }

    public static void stop() {
        System.out.println("Vibration: stop");
    }
}
