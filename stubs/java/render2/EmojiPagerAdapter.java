/*
 * Stand-in for the video engine's lifecycle listener (the engine is not part of this build): told
 * when the engine's graphics pause, resume and are disposed.
 */
package render2;

public interface EmojiPagerAdapter {
    void pause();

    void resume();

    void dispose();
}
