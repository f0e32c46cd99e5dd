/*
 * Holds a version string defaulting to 1.0.0, with no accessors.
 */
package app.upload2

class VersionInfo {
    private var version: String = "1.0.0"
}
