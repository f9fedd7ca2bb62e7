/*
 * Tests the registration form end to end against the fake backend. open launches it with a Mobile
 * extra and waits for four state entries. pickState selects state index 1, and pickDistrict waits
 * for four districts and picks index 2; the submitted profile records these as StateID 1 and
 * DistrictID 12. pickContact clicks a reference button and answers the phone-contact pick with a
 * one-row result made by row. The tests cover a full registration with a gallery photo, the order
 * in which submit reports each bad field, and a photo permission asked again after refusal.
 */
package `in`.fendelix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.view.View
import android.widget.Spinner
import `in`.fendelix.activity.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RegisterActivityTest : AppTest() {

    private fun open(mobile: String): RegisterActivity {
        val register = launch(RegisterActivity::class.java, Intent(app, RegisterActivity::class.java).putExtra("Mobile", mobile))
        // The state list is not ready right after launch, so waitFor polls the spinner count
        // instead of reading it once.
        waitFor("the states") { register.findViewById<Spinner>(R.id.spinner_state).count == 4 }
        return register
    }

    private fun pickState(register: RegisterActivity) {
        select(register.findViewById(R.id.spinner_state), 1)
        pickDistrict(register)
    }

    private fun pickDistrict(register: RegisterActivity) {
        val districts = register.findViewById<Spinner>(R.id.spinner_district)
        // The district list is filled after a state is chosen, so it must reach four entries
        // before index 2 can be selected.
        waitFor("the districts") { districts.count == 4 }
        select(districts, 2)
    }

    private fun pickContact(register: RegisterActivity, button: Int, name: String, number: String) {
        click(register, button)
        val pick = shadowOf(register).nextStartedActivityForResult
        // The pick must target Phone.CONTENT_URI, which is why the answered row carries
        // Phone.NUMBER and Phone.DISPLAY_NAME columns.
        assertEquals(Phone.CONTENT_URI, pick.intent.data)
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(row(Phone.NUMBER to number, Phone.DISPLAY_NAME to name)))
    }

    @Test
    fun registersTheFormWithGalleryPhotoAndContactReferences() {
        val mobile = newMobile()
        val register = open(mobile)
        assertEquals(mobile, text(register, R.id.tie_mobile))
        pickState(register)
        type(register, R.id.tie_first_name, "Meena Iyer")
        type(register, R.id.tie_father_name, "K Iyer")
        click(register, R.id.rb_female)
        type(register, R.id.tie_city, "Kothrud")
        type(register, R.id.tie_address, "12 Lane 4")
        type(register, R.id.tie_pin, "411038")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The number is given as +91 98111 22233, and the check below expects 9811122233 back, so
        // the screen must drop the country code and spaces.
        pickContact(register, R.id.iv_ref1, "Ravi", "+91 98111 22233")
        pickContact(register, R.id.iv_ref2, "Sita", "9822233344")
        assertEquals("9811122233", text(register, R.id.tie_ref_mobile1))
        assertEquals("Sita", text(register, R.id.tie_ref_name2))
        type(register, R.id.tie_password, "abc12#")
        type(register, R.id.tie_confirm_password, "abc12#")
        type(register, R.id.tie_salary, "30000")
        // Self employed hides the company field and salaried shows it again; the profile records
        // Employment_Type Salaried because that was clicked last.
        click(register, R.id.tv_self_emp)
        assertEquals(View.GONE, register.findViewById<View>(R.id.til_company_name).visibility)
        click(register, R.id.tv_salried)
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.til_company_name).visibility)
        type(register, R.id.tie_company_name, "Acme")
        grantPhotoPermissions()
        click(register, R.id.iv_profile)
        // The photo dialog's gallery option must start a pick from external images, answered with
        // a row whose DATA column is a picture file path.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.galleryLayout).performClick()
        val gallery = shadowOf(register).nextStartedActivityForResult
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.data)
        shadowOf(register).receiveResult(gallery.intent, Activity.RESULT_OK,
                Intent().setData(row(MediaStore.Images.Media.DATA to picture().path)))
        click(register, R.id.tv_submit)
        assertToast("Registration successful")
        assertTrue(register.isFinishing)
        val customer = backend.customers[mobile]!!
        assertEquals("abc12#", customer.password)
        // The whole profile map is compared, so any extra or renamed key the form sends fails the
        // test; the password is checked separately as it is not in this map.
        assertEquals(mapOf("CustomerName" to "Meena Iyer", "CareOf" to "K Iyer", "Gender" to "Female", "Address" to "12 Lane 4",
                "CityID" to "Kothrud", "Pincode" to "411038", "Ref1Name" to "Ravi", "Ref1Mobile" to "9811122233",
                "Ref2Name" to "Sita", "Ref2Mobile" to "9822233344", "Salary" to "30000", "Employment_Type" to "Salaried",
                "CompanyName" to "Acme", "StateID" to "1", "DistrictID" to "12"), customer.profile)
        assertTrue(backend.files[customer.photo]!!.isNotEmpty())
        // A new registration leaves the customer at state 1.
        assertEquals(1, customer.state)
    }

    @Test
    fun submitChecksEveryFieldInOrder() {
        val register = open(newMobile())
        // Each call submits and expects exactly this message, so fixing one field at a time walks
        // the validation order.
        fun expect(message: Int) {
            click(register, R.id.tv_submit)
            assertToast(app.getString(message))
        }
        // The mobile field from the extra is cleared first, so the empty-mobile message appears
        // only once every field before it passes.
        type(register, R.id.tie_mobile, "")
        expect(R.string.name_error_message)
        type(register, R.id.tie_first_name, "Meena Iyer")
        expect(R.string.father_name_error_message)
        type(register, R.id.tie_father_name, "K Iyer")
        expect(R.string.gender_error_message)
        click(register, R.id.rb_male)
        expect(R.string.empty_state_error_message)
        select(register.findViewById(R.id.spinner_state), 1)
        expect(R.string.empty_district_error_message)
        pickDistrict(register)
        expect(R.string.empty_city_error_message)
        type(register, R.id.tie_city, "Kothrud")
        expect(R.string.empty_address_error_message)
        type(register, R.id.tie_address, "12 Lane 4")
        expect(R.string.empty_pincode_error_message)
        type(register, R.id.tie_pin, "411038")
        expect(R.string.empty_mobile_error_message)
        type(register, R.id.tie_mobile, newMobile())
        type(register, R.id.tie_ref_name1, "Ravi")
        type(register, R.id.tie_ref_mobile1, "9811122233")
        type(register, R.id.tie_ref_name2, "Sita")
        // A second reference name without its number still counts as an incomplete list; giving it
        // the first reference's number then trips the duplicate check.
        expect(R.string.empty_ref_list_error_message)
        type(register, R.id.tie_ref_mobile2, "9811122233")
        expect(R.string.ref1_ref2_match_error_message)
        type(register, R.id.tie_ref_mobile2, "9822233344")
        expect(R.string.empty_password_error_message)
        type(register, R.id.tie_password, "abc12#")
        expect(R.string.empty_confirm_password_error_message)
        // abc12% differs from abc12# only in its last character, which is enough for the mismatch
        // message.
        type(register, R.id.tie_confirm_password, "abc12%")
        expect(R.string.no_match_pass_reg_error_message)
        type(register, R.id.tie_confirm_password, "abc12#")
        // The backend stays down while going offline, yet the network message wins, so
        // connectivity is checked before any request is sent.
        backend.down = true
        expect(R.string.server_failure)
        offline()
        expect(R.string.internet_failure)
    }

    @Test
    fun photoPermissionRefusedOnceIsAskedForAgain() {
        val register = open(newMobile())
        // No photo permission is granted in this test, so the first tap requests it and the second
        // tap, with it still missing, requests again.
        click(register, R.id.iv_profile)
        val first = shadowOf(register).lastRequestedPermission
        click(register, R.id.iv_profile)
        // assertNotSame shows the second tap made a new request rather than leaving the first one
        // in place.
        assertNotSame(first, shadowOf(register).lastRequestedPermission)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(register).lastRequestedPermission.requestedPermissions.toList())
    }
}
