package callback;

/**
 * Marks the screen that hosts the material manager's pages.
 */
public interface ManagerPageCallback {
}
