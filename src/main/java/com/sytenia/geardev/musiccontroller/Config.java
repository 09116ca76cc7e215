/*
 * Holds a repeat mode, a shuffle flag and an int sound field, with no methods.
 */
package com.sytenia.geardev.musiccontroller;

public class Config {
    public enum Repeat {REPEAT_ALL, REPEAT_ONE, REPEAT_NONE};
    private Repeat curRepeat;
    private boolean isShuffe;
    private int sound;
}
