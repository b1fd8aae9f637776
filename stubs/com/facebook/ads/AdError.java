/*
 * Stand-in for the ad network SDK: the error type handed to AdListener.onError.
 */
package com.facebook.ads;

public class AdError {
}
