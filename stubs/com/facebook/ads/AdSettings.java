/*
 * Stand-in for the ad network SDK: the stand-in ads hold no video, so none plays by itself.
 */
package com.facebook.ads;

public class AdSettings {
    public static boolean isVideoAutoplay() {
        return false;
    }
}
