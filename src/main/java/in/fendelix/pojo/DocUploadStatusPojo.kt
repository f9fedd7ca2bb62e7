/*
 * Gson model of a document upload reply carrying an integer status, a message and an image name.
 */
package `in`.fendelix.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DocUploadStatusPojo(
        @SerializedName("status") @Expose
        var status: Int,
        @SerializedName("message") @Expose
        var message: String = "",
        @SerializedName("imageName") @Expose
        var imageName: String = "") {

}
