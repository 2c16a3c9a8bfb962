/*
 * Models a playable sound built either from a tone frequency and duration or from byte data and a
 * format code, with state constants, gain, listener and format queries. Private helpers split
 * play, stop and release into public and do-prefixed steps, and static cache helpers take the data
 * and type. As written, every body is empty or returns null or 0, so getState reports 0, which
 * equals SOUND_PLAYING.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Player;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    public Sound(int frequency, long duration) {
    }

    public Sound(byte[] data, int type) {
    }

    public void init(int frequency, long duration) {
    }

    public void init(byte[] data, int type) {
    }

    private Player getPlayerInternal(byte[] data, int type) {
        return null;
    }


    private CachedData cacheLookUp(byte[] data, int type) {
        return null;
    }

    private static void cacheInsert(Sound sound, Player player, byte[] data, int type) {

    }

    private static void removeCacheEntry() {

    }

    public void play(int loop) {

    }

    private void doPlay(int loop) {

    }

    private void doPlayFromPlayer(int loop) {

    }

    private void doPlaySingleTone() {

    }

    private void doPlaySingleToneAsSequence() {

    }

    public void release() {

    }

    private void doRelease() {
    }

    public void resume() {
    }

    public void stop() {
    }

    private void doStop() {

    }

    private void setState(int state) {
    }

    /**
     * setStateSync is synchronized on the instance while setState is not; both bodies are empty.
     */
    private synchronized void setStateSync(int state) {
    }

    public void setGain(int gain) {
    }

    public int getGain() {
        return 0;
    }


    public int getState() {
        return 0;
    }


    public static int getConcurrentSoundCount(int type) {
        return 0;
    }


    public static int[] getSupportedFormats() {
        return null;
    }


    public void setSoundListener(SoundListener listener) {
    }


    private int convertFreqToNote(int frequency) {
        return 0;
    }
}
