package download.cache;

/***
 * 提供 content-length
 */
public interface ContentSource {

    /**
     * @return content length
     */
    int getContentLength();
}
