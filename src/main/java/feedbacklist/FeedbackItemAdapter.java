package feedbacklist;

public class FeedbackItemAdapter {
}
