/*
 * Hooks to prepare a view, switch it between active and inactive, and release it.
 */
package callbacks;

public interface ViewStateCallback {
    void prepare();
    void setActive(boolean active);
    void release();
}
