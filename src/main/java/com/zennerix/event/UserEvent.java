/*
 * Credit events: OnGetUserCredit carries the integer credit; the failure event carries nothing.
 */
package com.zennerix.event;

public class UserEvent {

    public static class OnGetUserCredit {
        public int credit;

        public OnGetUserCredit(int credit) {
            this.credit = credit;
        }
    }

    public static class OnGetUserCreditFailed{

    }
}
