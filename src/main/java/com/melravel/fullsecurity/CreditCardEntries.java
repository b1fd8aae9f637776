package com.melravel.fullsecurity;

/**
 * The list of credit cards (folder "CC").
 */
public class CreditCardEntries extends VaultEntries {

    public CreditCardEntries() {
        super("CC", AddCreditCardActivity.class, "setupNewCreditCard");
    }
}
