/*
 * Holds an image URL and a color, defaulting to no URL and black.
 */
package app.material2

import android.graphics.Color

class ColoredImage {
    var url: String? = null
        private set
    var color: Int = Color.BLACK
        private set

    constructor()
    constructor(picUrl: String, color: Int) : this() {
        this.url = picUrl
        this.color = color
    }
}
