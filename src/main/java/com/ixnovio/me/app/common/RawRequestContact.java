/*
 * Pairs an account type with an account name; the no-argument constructor leaves both null.
 */
package com.ixnovio.me.app.common;

class RawRequestContact {
    public String accountType;
    public String accountName;

    public RawRequestContact() {
    }

    public RawRequestContact(String accountType, String accountName) {
        this.accountType = accountType;
        this.accountName = accountName;
    }
}
