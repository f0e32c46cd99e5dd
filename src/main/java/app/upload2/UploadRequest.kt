/*
 * Groups photo format, version info and items; the list reference is fixed outside but stays
 * mutable.
 */
package app.upload2

class UploadRequest {
    private var photoFormat = PhotoFormat()
    private var versionInfo = VersionInfo()
    var items = ArrayList<UploadItem>()
        private set
}
