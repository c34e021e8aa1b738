/*
 * Stand-in for the Nokia sound API, which no registry serves. The phone's speaker is a device and
 * is not rebuilt: this plays nothing and does not parse the stream. It keeps the state the game
 * reads: 0 while a sound is playing, 1 once it is stopped.
 */
package com.nokia.mid.sound;

public class Sound {
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private byte[] data;
    private int state = STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
