/*
 * Checks that the four contact fields show the backend's contact values in the order mobile,
 * phone, email, address, which relies on contact iterating in that order.
 */
package `in`.fendelix

import `in`.fendelix.activity.ContactUsActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactUsActivityTest : AppTest() {

    @Test
    fun showsTheLendersContactDetails() {
        val contact = launch(ContactUsActivity::class.java)
        waitFor("the details") { text(contact, R.id.tv_mobile).isNotEmpty() }
        assertEquals(backend.contact.values.toList(), listOf(R.id.tv_mobile, R.id.tv_phone, R.id.tv_email, R.id.tv_address).map { text(contact, it) })
    }
}
