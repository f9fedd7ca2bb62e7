/*
 * Gson model of a reply holding an integer status and a message that defaults to empty.
 */
package `in`.fendelix.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BasePojo(
        @SerializedName("status")
        @Expose
        var status: Int,
        @SerializedName("message")
        @Expose
        var message: String = "") {

}
