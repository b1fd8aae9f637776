package com.melravel.fullsecurity;

/**
 * The list of other cards (folder "OC").
 */
public class OtherCardEntries extends VaultEntries {

    public OtherCardEntries() {
        super("OC", AddOtherCardActivity.class, "setupNewOtherCard");
    }
}
