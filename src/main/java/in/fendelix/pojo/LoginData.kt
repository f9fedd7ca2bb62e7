/*
 * Gson model of one customer record in a login reply.
 */
package `in`.fendelix.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The JSON keys CustomerMainID, CustomerName, MobileNo, Password and TokenNumber fill userId,
 * name, mobile, password and token.
 */
data class LoginData(
        @SerializedName("CustomerMainID") @Expose
        var userId: String? = null,
        @SerializedName("CustomerName") @Expose
        var name: String? = null,
        @SerializedName("MobileNo") @Expose
        var mobile: String? = null,
        @SerializedName("Password") @Expose
        var password: String? = null,
        @SerializedName("TokenNumber") @Expose
        var token: String? = null
)
