/*
 * Stand-in for the VIP membership service's event, posted on the EventBus when the user's
 * membership changes (see bo.MemberInfoTask). With no membership service nothing posts it.
 */
package com.renvozo.account;

public class VipStatusEvent {
}
