/*
 * Tests the profile screen against a customer registered through ServerRegistration, so the form
 * loads known values. open signs in at state 1, registers the profile, launches the screen and
 * waits for the loaded name before returning the mobile with the activity. The tests check that
 * the loaded gender and spinners match, and that an edited address with a new camera photo is
 * saved. They also check that a changed gender is sent, and that submit refuses missing references
 * and an empty name before logout clears preferences.
 */
package `in`.fendelix

import android.widget.RadioButton
import android.widget.Spinner
import `in`.fendelix.activity.LoginActivity
import `in`.fendelix.activity.ProfileActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileActivityTest : AppTest() {

    private fun open(): Pair<String, ProfileActivity> {
        val mobile = signedIn(1)
        // The StateID and DistrictID sent here are what the first test expects the spinners to
        // show by name, and DistrictID must come back unchanged after submit.
        call(JSONObject().put("methodName", "ServerRegistration").put("MobileNo", mobile).put("CustomerName", "Asha Rao")
                .put("CareOf", "R Rao").put("Gender", "Female").put("Address", "5 Hill Road").put("StateID", "2")
                .put("DistrictID", "22").put("CityID", "Gokulam").put("Pincode", "570002").put("Ref1Name", "Ravi")
                .put("Ref1Mobile", "9811122233").put("Ref2Name", "Sita").put("Ref2Mobile", "9822233344"))
        val profile = launch(ProfileActivity::class.java)
        // Waiting on the name field ensures the profile request has filled the form before any
        // test edits or submits it.
        waitFor("the profile") { text(profile, R.id.tie_first_name) == "Asha Rao" }
        return mobile to profile
    }

    @Test
    fun loadedProfileWithANewCameraPhotoIsSaved() {
        val (mobile, profile) = open()
        assertTrue(profile.findViewById<RadioButton>(R.id.rb_female).isChecked)
        assertEquals("Karnataka", profile.findViewById<Spinner>(R.id.spinner_state).selectedItem)
        assertEquals("Mysuru", profile.findViewById<Spinner>(R.id.spinner_district).selectedItem)
        assertEquals(mobile, text(profile, R.id.tie_mobile))
        grantPhotoPermissions()
        click(profile, R.id.iv_profile)
        takePhoto(profile, volumeDown = true)
        type(profile, R.id.tie_address, "7 Lake Road")
        click(profile, R.id.tv_submit)
        assertToast("Profile updated")
        assertTrue(profile.isFinishing)
        val customer = backend.customers[mobile]!!
        assertEquals("7 Lake Road", customer.profile["Address"])
        assertEquals("Female", customer.profile["Gender"])
        assertEquals("22", customer.profile["DistrictID"])
        // Saving the profile must leave the account's password unchanged.
        assertEquals("abc12#", customer.password)
        assertTrue(backend.files[customer.photo]!!.isNotEmpty())
    }

    @Test
    fun theGenderCheckedOnTheFormIsSent() {
        val (mobile, profile) = open()
        click(profile, R.id.rb_male)
        click(profile, R.id.tv_submit)
        assertToast("Profile updated")
        assertEquals("Male", backend.customers[mobile]!!.profile["Gender"])
    }

    @Test
    fun submitNeedsAReferenceAndLogoutOpensLogin() {
        val (_, profile) = open()
        // Both reference names are blanked so no reference remains; since they stay blank when the
        // name is later cleared, the name message shows the name check runs before the reference
        // check.
        for (id in listOf(R.id.tie_ref_name1, R.id.tie_ref_name2)) type(profile, id, "")
        click(profile, R.id.tv_submit)
        assertToast(app.getString(R.string.empty_ref_list_error_message))
        type(profile, R.id.tie_first_name, "")
        click(profile, R.id.tv_submit)
        assertToast(app.getString(R.string.name_error_message))
        click(profile, R.id.tv_logout)
        assertEquals(LoginActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        // Logout must leave the shared preferences with no keys at all.
        assertTrue(prefs.all.isEmpty())
    }
}
