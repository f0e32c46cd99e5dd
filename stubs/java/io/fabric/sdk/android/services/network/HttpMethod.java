/*
 * Stand-in for Fabric's HttpMethod (the Fabric SDK is not served): the request method a Fabric
 * network request is sent with; only the one the app names.
 */
package io.fabric.sdk.android.services.network;

public enum HttpMethod {
    POST
}
