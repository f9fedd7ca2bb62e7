/*
 * Gson model of a login reply wrapping a status string, a message and a list of LoginData records.
 */
package `in`.fendelix.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class LoginResponse(
        @SerializedName("status") @Expose
        var status: String? = null,
        @SerializedName("message") @Expose
        var message: String? = null,
        @SerializedName("data") @Expose
        var data: ArrayList<LoginData>
) {}
