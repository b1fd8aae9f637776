/*
 * Reports a PIN as simple when it exactly matches one of 24 four-digit patterns: ten repeated
 * digits, seven ascending runs and seven descending runs.
 */
package com.melravel.fullsecurity.util;

import java.util.ArrayList;

public class PinValidator {

    public boolean isSimplePin(String pins) {
        boolean invalid=false;
        // The list is rebuilt on every call. Nothing is cached between calls.
        ArrayList<String> invalidPINS = new ArrayList<>();
        invalidPINS.add("0000");
        invalidPINS.add("1111");
        invalidPINS.add("2222");
        invalidPINS.add("3333");
        invalidPINS.add("4444");
        invalidPINS.add("5555");
        invalidPINS.add("6666");
        invalidPINS.add("7777");
        invalidPINS.add("8888");
        invalidPINS.add("9999");
        invalidPINS.add("0123");
        invalidPINS.add("1234");
        invalidPINS.add("2345");
        invalidPINS.add("3456");
        invalidPINS.add("4567");
        invalidPINS.add("5678");
        invalidPINS.add("6789");
        invalidPINS.add("9876");
        invalidPINS.add("8765");
        invalidPINS.add("7654");
        invalidPINS.add("6543");
        invalidPINS.add("5432");
        invalidPINS.add("4321");
        invalidPINS.add("3210");
    for(String pin : invalidPINS){
         // Matching is exact, so "12345" is not flagged, and a null PIN never equals a listed
         // string, so it returns false.
         if(pin.equals(pins)){
            invalid=true;
            break;
          }
        }
    return invalid;
    }

}
