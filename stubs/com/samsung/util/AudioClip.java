// Stand-in for the handset's sound clip (com.samsung.util), which no registry serves. It opens the
// named clip as the handset would and makes no sound: play and stop write one line on standard
// output saying what the handset would do.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private final String name;

    public AudioClip(int type, String name) throws IOException {
        InputStream stream = AudioClip.class.getResourceAsStream(name);
        if (stream == null) {
            throw new IOException("no clip " + name);
        }
        stream.close();
        this.name = name;
    }

    public void play(int loops, int volume) {
        System.out.println("AudioClip: play " + name + " " + loops + " time(s) at volume " + volume);
    }

    public void stop() {
        System.out.println("AudioClip: stop " + name);
    }
}
