/*
 * Holds a thumbnail extension defaulting to jpg, with no accessors.
 */
package app.upload2

// 缩略图格式
class ThumbFormat {
    private var extension: String = "jpg"
}
