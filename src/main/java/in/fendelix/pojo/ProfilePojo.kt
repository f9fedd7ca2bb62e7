/*
 * Holds eleven mutable, non-null string fields; the data-class equals, hashCode and copy cover all
 * of them.
 */
package `in`.fendelix.pojo

data class ProfilePojo(var memberId: String, var memberType: String,
    var firstName: String, var lastName: String, var country: String, var state: String, var city: String,
                       var address: String, var email: String, var mobile:String, var userImage: String
    )
