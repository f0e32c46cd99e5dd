package anim;

import animation.AnimationHolder;

/**
 * AnimationHolder under another name.
 */
public class EmojiPagerAdapter extends AnimationHolder {
}
