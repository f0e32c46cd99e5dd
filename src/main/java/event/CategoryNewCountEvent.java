package event;

/**
 * Posted on the event bus when the count of new materials of a category changes; a category whose
 * new materials were seen is posted with the one-argument form, a count of 0.
 */
public class CategoryNewCountEvent {

    private final long categoryId;
    private final int newCount;

    public CategoryNewCountEvent(long categoryId) {
        this(categoryId, 0);
    }

    public CategoryNewCountEvent(long categoryId, int newCount) {
        this.categoryId = categoryId;
        this.newCount = newCount;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public int getNewCount() {
        return newCount;
    }
}
