/*
 * Generic envelope for a JSON response. Gson fills the payload under "data" and the status fields
 * "errorMsg", "error_code", "msg" and "ret" using the annotated keys, and the private setters make
 * them read-only to other code. equals, hashCode and toString all cover the same five fields, so
 * two envelopes are equal only when every field matches.
 */
package app.network2

import com.google.gson.annotations.SerializedName

class BaseResponse2<T> {

    @SerializedName("data")
    var data: T? = null
        private set

    @SerializedName("errorMsg")
    var errorMsg: String? = null
        private set

    @SerializedName("error_code")
    var errorCode: Int = 0
        private set

    @SerializedName("msg")
    var msg: String? = null
        private set

    @SerializedName("ret")
    var ret: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is BaseResponse2<*>) {
            return false
        }
        // The payload is compared with its own equals, so a payload type with default identity
        // equals matches only the same instance.
        if (this.data != other.data) {
            return false
        }
        if (this.errorMsg != other.errorMsg) {
            return false
        }
        if (this.errorCode != other.errorCode) {
            return false
        }
        if (this.msg != other.msg) {
            return false
        }
        if (this.ret != other.ret) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // A null field contributes 0; with errorCode 1 and everything else null or 0, the running
        // result goes 0, 0, 1, 31, 961.
        var result = data.hashCode()
        result = 31 * result + errorMsg.hashCode()
        result = 31 * result + errorCode
        result = 31 * result + msg.hashCode()
        result = 31 * result + ret
        return result
    }

    override fun toString(): String {
        return "Bean(data=$data, error=$errorMsg, errorCode=$errorCode, msg=$msg, ret=$ret)"
    }

}
