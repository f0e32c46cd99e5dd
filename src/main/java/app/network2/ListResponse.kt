/*
 * Envelope for a paged list response. Gson places a page of items and a cursor under "data",
 * beside the same four status fields as the single-object envelope, and other code can only read
 * them. equals, hashCode and toString cover all five fields.
 */
package app.network2

import com.google.gson.annotations.SerializedName

class ListResponse<T> {

    @SerializedName("data")
    val data: ListData<T>? = null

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
        if (other !is ListResponse<*>) {
            return false
        }
        // ListData keeps the default identity equals, so this check passes only when both
        // responses share the same page object.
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
        // A null field contributes 0; ret 2 with everything else null or 0 gives 2.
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
