/*
 * An empty subclass of BaseHint that adds no members or behaviour of its own.
 */
package com.renvozo.community.ui.redpacket.redpacket.publish;

import hint.BaseHint;

class PublishRedPacketHint extends BaseHint {
}
