/*
 * Stand-in for the ad network SDK (com.facebook.ads), which is a service this project does not
 * rebuild: only the members the app's screens call. No network call is made.
 */
package com.facebook.ads;

public interface Ad {
}
