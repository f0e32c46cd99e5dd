/*
 * Receives text messages at four levels: info, warning, error and debug.
 */
package app.util5;

public interface TextCallback {
	void onInfo(String text);

	void onWarning(String text);

	void onError(String text);
	
	void onDebug(String text);
}
