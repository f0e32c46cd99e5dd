/*
 * Declares an empty subclass of BaseWeiboCompat that adds no members of its own.
 */
package weibo.compat;

public class WeiboAuthStoreCompat extends BaseWeiboCompat{
}
