/*
 * Stand-in for the Samsung phone's audio device (com.samsung.util.AudioClip), which no registry
 * serves. It keeps the clip and whether it plays, and prints each start and stop instead of
 * sounding.
 */
package com.samsung.util;

public class AudioClip {
    private final int type;
    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.type = type;
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loop, int volume) {
        playing = true;
        System.out.println("AudioClip play: type " + type + ", " + data.length + " bytes");
    }

    public void stop() {
        if (playing) {
            playing = false;
            System.out.println("AudioClip stop: type " + type + ", " + data.length + " bytes");
        }
    }

    public boolean isPlaying() {
        return playing;
    }
}
