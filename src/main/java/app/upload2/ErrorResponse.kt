/*
 * Holds an error code and message, rendered together by toString.
 */
package app.upload2

// 错误码
class ErrorResponse {
    private var code: Int = 0
    private var message: String = ""

    override fun toString(): String {
        return "error_code:$code+error_msg:$message"
    }
}
