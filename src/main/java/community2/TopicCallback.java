/*
 * Declares one no-argument callback for a changed topic.
 */
package community2;

public interface TopicCallback {

    void onTopicChanged();

}
