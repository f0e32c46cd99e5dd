/*
 * Keeps a String-to-String map in the companion, shared class-wide.
 */
package app.camera.post

class PropertyStore {

    companion object {
        private val values = HashMap<String, String>()

        fun put(key: String, value: String) {
        }
    }


}
