package com.melravel.fullsecurity;

/**
 * The list of secured photos (folder "SP").
 */
public class SecuredPhotosEntries extends VaultEntries {

    public SecuredPhotosEntries() {
        super("SP", AddSecuredPhotoActivity.class, "setupNewSecuredPhoto");
    }
}
