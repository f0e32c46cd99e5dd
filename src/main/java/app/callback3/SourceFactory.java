/*
 * Supplies new HttpSource instances and reports whether the device is offline.
 */
package app.callback3;

public interface SourceFactory {

	public HttpSource createSource();

	public boolean isOffline();
}
