/*
 * Tests the KYC upload screen, whose list holds three document rows loaded from the backend. rows
 * waits for the three items, then measures and lays out the RecyclerView so its row views exist to
 * click. attachFromGallery taps a row, picks gallery in the dialog and answers the image pick with
 * a picture file. The tests check that a photo marks its row and that submit succeeds with the
 * first two documents while the third stays empty. They also cover an unloaded list or missing
 * document blocking submit, repeated permission requests, and a rejected token asking for
 * resubmission.
 */
package `in`.fendelix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import `in`.fendelix.activity.UploadKYCActivity
import `in`.fendelix.activity.VerifyStatusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UploadKYCActivityTest : AppTest() {

    private fun rows(kyc: UploadKYCActivity): RecyclerView {
        val list = kyc.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the documents") { list.adapter!!.itemCount == 3 }
        // RecyclerView creates its row views only during layout, so without this 1000 by 2000
        // layout getChildAt would find no row to click.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list
    }

    private fun attachFromGallery(kyc: UploadKYCActivity, row: Int) {
        rows(kyc).getChildAt(row).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.galleryLayout).performClick()
        val gallery = startedForResult(kyc)
        shadowOf(kyc).receiveResult(gallery.intent, Activity.RESULT_OK,
                Intent().setData(row(MediaStore.Images.Media.DATA to picture().path)))
    }

    @Test
    fun cameraPhotoIsAttachedToTheTappedDocument() {
        signedIn(1)
        grantPhotoPermissions()
        val kyc = launch(UploadKYCActivity::class.java)
        rows(kyc).getChildAt(1).performClick()
        takePhoto(kyc)
        // rows runs again so the list is laid out with the updated item before its status icon is
        // read.
        val row = rows(kyc).getChildAt(1)
        assertNotNull(kyc.list[1].doc)
        assertEquals(R.drawable.correct, shadowOf(row.findViewById<ImageView>(R.id.iv_doc_status).drawable).createdFromResId)
    }

    @Test
    fun everyDocumentButTheBankStatementIsUploadedThenTheStatusShows() {
        val mobile = signedIn(1)
        grantPhotoPermissions()
        val kyc = launch(UploadKYCActivity::class.java)
        attachFromGallery(kyc, 0)
        click(kyc, R.id.tv_submit)
        // One attached document is not enough; submit still asks for all documents.
        assertToast("Please Upload All Documents.")
        attachFromGallery(kyc, 1)
        click(kyc, R.id.tv_submit)
        next(kyc, VerifyStatusActivity::class.java)
        assertTrue(kyc.isFinishing)
        val customer = backend.customers[mobile]!!
        // Only AC and PC reach the backend and the third row's uploaded name stays empty, so that
        // row is not required for submit.
        assertEquals(setOf("AC", "PC"), customer.documents.keys)
        assertEquals(listOf(customer.documents["AC"], customer.documents["PC"], ""), kyc.list.map { it.uploadedImageName })
        // A successful upload moves the customer from state 1 to 2.
        assertEquals(2, customer.state)
    }

    @Test
    fun submitWithTheDocumentListUnloadedAsksForTheDocuments() {
        signedIn(1)
        // Offline at launch the document list never loads, so submit finds no rows and still
        // refuses.
        offline()
        val kyc = launch(UploadKYCActivity::class.java)
        assertToast(app.getString(R.string.internet_failure))
        click(kyc, R.id.tv_submit)
        assertToast("Please Upload All Documents.")
    }

    @Test
    fun photoPermissionRefusedOnceIsAskedForAgain() {
        signedIn(1)
        val kyc = launch(UploadKYCActivity::class.java)
        rows(kyc).getChildAt(0).performClick()
        val first = shadowOf(kyc).lastRequestedPermission
        rows(kyc).getChildAt(0).performClick()
        assertNotSame(first, shadowOf(kyc).lastRequestedPermission)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(kyc).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun refusedUploadsAskToResubmit() {
        signedIn(1)
        // A token the backend rejects makes the uploads fail, and the screen must stay put rather
        // than start the status screen.
        prefs.edit().putString("CLIENT_TOKEN", "expired").apply()
        grantPhotoPermissions()
        val kyc = launch(UploadKYCActivity::class.java)
        attachFromGallery(kyc, 0)
        attachFromGallery(kyc, 1)
        click(kyc, R.id.tv_submit)
        assertToast("Please re-submit all the Documents.")
        assertEquals(null, shadowOf(kyc).peekNextStartedActivity())
    }
}
