/*
 * Pairs a nullable item name with a nullable thumbnail format, both set through setters.
 */
package app.upload2

class UploadItem {
    private var name: String? = null
    private var format: ThumbFormat? = null

    fun setName(name: String?) {
        this.name = name
    }

    fun setFormat(format: ThumbFormat?) {
        this.format = format
    }
}
