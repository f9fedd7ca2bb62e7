package `in`.fendelix

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import `in`.fendelix.activity.UploadKYCActivity
import `in`.fendelix.activity.VerifyStatusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UploadKYCActivityTest : AppTest() {

    private fun rows(kyc: UploadKYCActivity): RecyclerView {
        val list = kyc.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the documents") { list.adapter!!.itemCount == 3 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list
    }

    @Test
    fun cameraPhotoIsAttachedToTheTappedDocument() {
        signedIn(1)
        grantPhotoPermissions()
        val kyc = launch(UploadKYCActivity::class.java)
        rows(kyc).getChildAt(1).performClick()
        takePhoto(kyc)
        val row = rows(kyc).getChildAt(1)
        assertNotNull(kyc.list[1].doc)
        assertEquals(R.drawable.correct, shadowOf(row.findViewById<ImageView>(R.id.iv_doc_status).drawable).createdFromResId)
    }
}
