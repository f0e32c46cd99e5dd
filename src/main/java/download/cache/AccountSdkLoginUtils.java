package download.cache;

/**
 * The store of source infos (length and mime of each cached url) that a video cache's config
 * carries.
 */
public interface AccountSdkLoginUtils {
}
