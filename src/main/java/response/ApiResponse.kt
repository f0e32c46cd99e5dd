/*
 * Gson-mapped envelope of a single API reply, carrying the payload, two message fields, an error
 * code and a ret value; the setters are private, so values arrive through deserialization.
 */
package response

import com.google.gson.annotations.SerializedName

class ApiResponse<T> {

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

    /**
     * Two replies are equal only when all five fields match, with data compared by its own equals.
     */
    override fun equals(bean: Any?): Boolean {
        if (this === bean) {
            return true
        }
        if (bean !is ApiResponse<*>) {
            return false
        }
        if (data != bean.data) {
            return false
        }
        if (errorMsg != bean.errorMsg) {
            return false
        }
        if (errorCode != bean.errorCode) {
            return false
        }
        if (msg != bean.msg) {
            return false
        }
        return ret == bean.ret
    }

    override fun hashCode(): Int {
        // Combines the same five fields with the factor 31, so objects that are equal under equals
        // hash alike; null data or strings count as 0.
        var result = if (data != null) data.hashCode() else 0
        result = 31 * result + (errorMsg?.hashCode() ?: 0)
        result = 31 * result + errorCode
        result = 31 * result + (msg?.hashCode() ?: 0)
        result = 31 * result + ret
        return result
    }

    override fun toString(): String {
        return "Bean(data=$data, error=$errorMsg, errorCode=$errorCode, msg=$msg, ret=$ret)"
    }

}
