/*
 * Contract for starting an association request with parameters and an optional listener.
 */
package login.assoc

interface AssocLauncher {
    fun start(showLoading: Boolean, params: Map<String, String>, callback: AssocResultListener?)
}
