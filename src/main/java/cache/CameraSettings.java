package cache;

/**
 * The disk-usage policy that a video cache's config carries (how much of the cache folder may be
 * kept).
 */
public interface CameraSettings {
}
