/*
 * Stand-in for the Fabric network class the app hands a request as its response callback (the
 * Fabric SDK is not served; the class is known only by its shrunk name). The app calls none of
 * its members, so only the type is here.
 */
package io.fabric.sdk.android.services.network;

public interface c_2 {
}
