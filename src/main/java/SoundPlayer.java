/*
 * Plays one sound at a time from ten slots of MIDP media players. A worker thread started in the
 * constructor waits on this object's monitor. playSound stops the current sound, records the new
 * slot and notifies, and the worker then realizes and starts that player. Exceptions from media
 * calls are swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    private Player[] players;

    private int currentIndex = -1;

    public SoundPlayer() {
        this.players = new Player[10];
        try {
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    public final void run() {
        synchronized (this) {
            for (;;) {
                try {
                    this.wait();
                    int index = this.currentIndex;
                    // a sound stopped before this thread woke: wait for the next one
                    if (index < 0) {
                        continue;
                    }
                    this.players[index].realize();
                    this.players[index].start();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Type 0 is created as MIDI and any other type as WAV; returns false if the player cannot be
     * created.
     */
    public final boolean loadSound(byte[] data, int type, int slot) {
        boolean loaded = true;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            this.players[slot] = Manager.createPlayer(stream, type == 0 ? "audio/midi"
                    : "audio/x-wav");
            stream.close();
        } catch (Exception e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Stops and frees the current player, then returns whether it was slot 0.
     */
    public final boolean stopSound() {
        if (this.currentIndex != -1) {
            try {
                if (this.players[this.currentIndex] != null) {
                    this.players[this.currentIndex].stop();
                    this.players[this.currentIndex].deallocate();
                }
            } catch (Exception e) {
            }
            boolean wasFirst = this.currentIndex == 0;
            this.currentIndex = -1;
            return wasFirst;
        }
        return false;
    }

    /**
     * An empty slot is ignored and the return value is always true.
     */
    public final boolean playSound(int index) {
        if (this.players[index] != null) {
            this.stopSound();
            this.currentIndex = index;
            synchronized (this) {
                this.notify();
            }
        }
        return true;
    }
}
