/*
 * Stand-in for the ad network SDK: the screens only declare a field of this type.
 */
package com.facebook.ads;

public class AdChoicesView {
}
