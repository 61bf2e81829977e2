package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone API (the tone hardware is not part of MicroEmulator's
 * Maven artifacts). It keeps the tone data it is given and plays nothing: play and stop only
 * mark the sound as playing or stopped.
 */
public class Sound {
    private final byte[] data;
    private final int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        playing = data != null && data.length > 0;
    }

    public void stop() {
        playing = false;
    }
}
