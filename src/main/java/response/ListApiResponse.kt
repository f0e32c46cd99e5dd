/*
 * Gson-mapped envelope of a paged list reply: the page sits in data as PageData, alongside the
 * message fields, the error code and the ret value.
 */
package response

import com.google.gson.annotations.SerializedName

class ListApiResponse<T> {

    @SerializedName("data")
    val data: PageData<T>? = null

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
        if (this === other) return true
        if (other !is ListApiResponse<*>) return false

        // PageData keeps default identity equality, so data matches only when both sides hold the
        // same instance or are both null.
        if (data != other.data) return false
        if (errorMsg != other.errorMsg) return false
        if (errorCode != other.errorCode) return false
        if (msg != other.msg) return false
        if (ret != other.ret) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode yields 0 for a null data, errorMsg or msg.
        var result = data.hashCode()
        result = 31 * result + errorMsg.hashCode()
        result = 31 * result + errorCode
        result = 31 * result + msg.hashCode()
        result = 31 * result + ret
        return result
    }

    override fun toString(): String {
        return "ListBean(data=$data, error=$errorMsg, errorCode=$errorCode, msg=$msg, ret=$ret)"
    }


}
