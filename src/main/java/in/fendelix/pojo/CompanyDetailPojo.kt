/*
 * Gson model of a company detail reply, in which the JSON key compLogo fills companyLogo.
 */
package `in`.fendelix.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null.
 */
data class CompanyDetailPojo(
        @SerializedName("status") @Expose
        var status: String? = null,
        @SerializedName("compLogo") @Expose
        var companyLogo: String? = null,
        @SerializedName("message") @Expose
        var message: String? = null
)
