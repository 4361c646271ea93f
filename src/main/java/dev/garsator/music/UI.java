/*
 * Holds a single shared static value, statusBarHeight, starting at zero.
 */
package dev.garsator.music;

public class UI {
    public static int statusBarHeight = 0;
}
