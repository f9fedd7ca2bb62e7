/*
 * Holds one document type together with its chosen file and upload state.
 */
package `in`.fendelix.pojo

import java.io.File

data class DocTypePojo(
        var docId: Int,
        var docName: String,
        var docCode: String,
        var doc: File?,
        var uploadedImageName: String,
        var isUploaded: Boolean
)
