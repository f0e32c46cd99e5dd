/*
 * Stand-in for the VIP membership service's member info (see bo.MemberInfoTask): whether the user
 * is a member.
 */
package com.renvozo.account;

public class UserMemberInfo {

    private final boolean vip;

    public UserMemberInfo(boolean vip) {
        this.vip = vip;
    }

    public boolean getIsVip() {
        return vip;
    }
}
