/*
 * Holds a photo extension defaulting to jpg, with no accessors.
 */
package app.upload2

// 图片格式
class PhotoFormat {
    private var extension: String = "jpg"
}
