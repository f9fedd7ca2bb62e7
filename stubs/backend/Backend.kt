/*
 * Stand-in for the lender's HTTP backend, which can't be had here: a small server on 127.0.0.1
 * (okhttp's MockWebServer does the HTTP) that answers the methodNames the app sends, with the
 * customers, OTPs, uploads and loans kept in memory. The lender's staff act through approve() and
 * reject(), and a run reads an issued OTP through otpFor() / aadharOtpFor(), as a phone would.
 */
package backend

import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class Backend : Dispatcher() {

    class Part(val fileName: String?, val bytes: ByteArray)

    class Customer(val id: Int, val mobile: String) {
        val profile = HashMap<String, String>()
        var password = ""
        var photo = ""
        var state = 1
        val documents = HashMap<String, String>()
        var loanLimit = 0
        var aadhar = ""
        val device = HashMap<String, String>()
        var loanAmount = 0
        var loanDate: Calendar? = null
    }

    private class Place(val id: String, val name: String, val districts: List<Place> = emptyList())

    // The replacement's own settings.
    val companyLogo = "logo.png"
    val contact = mapOf("Mobile" to "9000000001", "Phone" to "020-24000000", "Email" to "care@lender.example",
            "Address" to "1 Main Road, Pune 411001")
    val loanDays = 30
    val interestRate = 2.0
    val fileProcessingRate = 2.0
    val moneyTransferRate = 1.0
    val platformRate = 1.5

    private val states = listOf(
            Place("1", "Maharashtra", listOf(Place("11", "Pune"), Place("12", "Mumbai"), Place("13", "Nagpur"))),
            Place("2", "Karnataka", listOf(Place("21", "Bengaluru"), Place("22", "Mysuru"))),
            Place("3", "Rajasthan", listOf(Place("31", "Jaipur"), Place("32", "Udaipur"))))
    private val kycDocuments = listOf(Triple(1, "Aadhar Card", "AC"), Triple(2, "PAN Card", "PC"),
            Triple(3, "Bank Statement", "BS"))

    val customers = HashMap<String, Customer>()
    private val tokens = HashMap<String, Customer>()
    private val loginOtps = HashMap<String, String>()
    private val aadharOtps = HashMap<String, String>()
    val files = HashMap<String, ByteArray>()
    private val random = SecureRandom()
    private val server = MockWebServer()

    val baseUrl: String
        get() = server.url("/APIServices/CustomerAndroidServices_Loan.aspx/").toString()

    val requestCount: Int
        get() = server.requestCount

    /** While set, the server is down and answers every call with a server error. */
    @Volatile var down = false

    fun start(): Backend {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    @Synchronized fun otpFor(mobile: String) = loginOtps[mobile]

    @Synchronized fun aadharOtpFor(mobile: String) = aadharOtps[mobile]

    /** The staff approve a customer whose documents are all in, with a loan limit. */
    @Synchronized fun approve(mobile: String, loanLimit: Int) {
        val customer = customers.getValue(mobile)
        check(customer.state == 2) { "documents are not under verification" }
        customer.loanLimit = loanLimit
        customer.state = 4
    }

    /** The staff reject the documents; uploading them again puts them under verification again. */
    @Synchronized fun reject(mobile: String) {
        val customer = customers.getValue(mobile)
        check(customer.state == 2) { "documents are not under verification" }
        customer.state = 3
    }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        if (down) return MockResponse().setResponseCode(500)
        if (request.method == "GET" && request.path.startsWith("/files/")) {
            val bytes = files[request.path.removePrefix("/files/")] ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
        }
        val parts = if (request.getHeader("Content-Type").orEmpty().startsWith("multipart/")) multipart(request)
        else form(request).mapValues { Part(null, it.value.toByteArray()) }
        val json = parts["Request"]?.let { JSONObject(String(it.bytes)) } ?: JSONObject()
        val reply = try {
            answer(json.optString("methodName"), json, parts["ImagePath"])
        } catch (e: Refusal) {
            JSONObject().put("status", 1).put("message", e.message)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    private class Refusal(message: String) : Exception(message)

    private fun ok(message: String) = JSONObject().put("status", 0).put("message", message)

    private fun customerOf(json: JSONObject) = tokens[json.optString("TokenNumber")]
            ?: throw Refusal("Your session has expired. Please login again.")

    /** The customer of MobileNo, whose OTP issued in [otps] is used up. */
    private fun otpChecked(otps: HashMap<String, String>, json: JSONObject): Customer {
        val mobile = json.optString("MobileNo")
        val customer = customers[mobile]
        if (customer == null || otps[mobile] != json.optString("OTP")) throw Refusal("Invalid OTP")
        otps.remove(mobile)
        return customer
    }

    private fun otp() = String.format(Locale.US, "%06d", random.nextInt(1000000))

    private fun place(list: List<Place>, value: String) = list.find { it.id == value || it.name == value }

    private fun answer(method: String, json: JSONObject, image: Part?): JSONObject = when (method) {
        "GetCompanyLogo" -> ok("Success").put("compLogo", server.url("/files/$companyLogo").toString())
        "ContectDetail" -> ok("Success").also { reply -> contact.forEach { reply.put(it.key, it.value) } }
        "verifyMobileNo" -> {
            val known = customers.containsKey(json.optString("MobileNo"))
            JSONObject().put("status", if (known) 1 else 0)
                    .put("message", if (known) "Registered mobile number" else "Mobile number is not registered")
        }
        "ServerLogin" -> {
            val customer = customers[json.optString("MobileNo")]
            if (customer == null || customer.password != json.optString("Password")) {
                val message = "Invalid mobile number or password"
                JSONObject().put("status", 1).put("message", message).put("Error Descritpiton", message)
            } else {
                loginOtps[customer.mobile] = otp()
                ok("OTP sent to your mobile number")
            }
        }
        "VerifyOTP" -> {
            val customer = otpChecked(loginOtps, json)
            val token = ByteString.of(*ByteArray(16).also { random.nextBytes(it) }).hex()
            tokens[token] = customer
            ok("Login successful").put("data", JSONArray().put(JSONObject()
                    .put("CustomerMainID", customer.id.toString())
                    .put("CustomerName", customer.profile["CustomerName"])
                    .put("MobileNo", customer.mobile)
                    .put("Password", customer.password)
                    .put("TokenNumber", token)))
        }
        "ForgetPassword" -> {
            if (!customers.containsKey(json.optString("MobileNo"))) throw Refusal("This mobile number is not registered")
            ok("Your password has been sent to your registered mobile number")
        }
        "GetState" -> ok("Success").put("data", JSONArray(states.map {
            JSONObject().put("stateId", it.id).put("stateName", it.name) }))
        "GetDistrict" -> {
            val state = place(states, json.optString("State")) ?: throw Refusal("Unknown state")
            ok("Success").put("data", JSONArray(state.districts.map {
                JSONObject().put("cityId", it.id).put("cityName", it.name) }))
        }
        "ServerRegistration" -> register(json, image)
        "GetProfile" -> {
            val customer = customerOf(json)
            val reply = ok("Success")
            for (key in PROFILE_KEYS) reply.put(key, customer.profile[key].orEmpty())
            val state = place(states, customer.profile["StateID"].orEmpty())
            reply.put("State", state?.name.orEmpty())
                    .put("District", state?.let { place(it.districts, customer.profile["DistrictID"].orEmpty()) }?.name.orEmpty())
                    .put("MobileNo", customer.mobile)
                    .put("profileimage", if (customer.photo.isEmpty()) "" else server.url("/files/${customer.photo}").toString())
        }
        "Customerstatus" -> ok("Success").put("Count_Doc_Detail", customerOf(json).state)
        "GetKYCDocument" -> ok("Success").put("data", JSONArray(kycDocuments.map {
            JSONObject().put("doc_id", it.first).put("doc_name", it.second).put("doc_code", it.third) }))
        "UploadImage" -> {
            val customer = customerOf(json)
            val code = json.optString("KycType")
            if (kycDocuments.none { it.third == code }) throw Refusal("Unknown document type")
            if (image == null || image.bytes.isEmpty()) throw Refusal("Please attach the document")
            val name = store(customer, code, image)
            customer.documents[code] = name
            val required = kycDocuments.filter { it.third != "BS" }.all { customer.documents.containsKey(it.third) }
            if (required && (customer.state == 1 || customer.state == 3)) customer.state = 2
            ok("Document uploaded").put("imageName", name)
        }
        "LoanApprove" -> {
            val customer = customerOf(json)
            if (customer.state < 4) throw Refusal("Your loan is not approved yet")
            ok("Success").put("LoanLimit", customer.loanLimit).put("LoanTimeLimit", "$loanDays days")
                    .put("InterestRate", interestRate.toString())
        }
        "AadharDetailUpload" -> {
            val customer = customerOf(json)
            if (customer.state < 4) throw Refusal("Your loan is not approved yet")
            if (!json.optString("AadharCardNo").matches(Regex("\\d{12}"))) throw Refusal("Invalid Aadhar number")
            aadharOtps[customer.mobile] = otp()
            ok("OTP sent to the mobile number linked with your Aadhar")
        }
        "AadharVerifyOTP" -> {
            val customer = otpChecked(aadharOtps, json)
            customer.aadhar = json.optString("AadharCardNo")
            if (customer.state == 4) customer.state = 5
            ok("Aadhar verified")
        }
        "MobileDetail" -> {
            val customer = customerOf(json)
            for (key in json.keys()) if (key != "methodName" && key != "TokenNumber") customer.device[key] = json.optString(key)
            ok("Device saved")
        }
        "LoanReceiveAmount" -> {
            customerOf(json)
            val amount = json.optDouble("amount", 0.0)
            val charges = charges(amount)
            ok("Success").put("data", JSONObject()
                    .put("fileProcessingCharge", money(charges[0]))
                    .put("dmrCharge", money(charges[1]))
                    .put("Platformcharge", money(charges[2]))
                    .put("totalReceiveAmount", money(amount - charges.sum())))
        }
        "BankVerification" -> {
            customerOf(json)
            checkAccount(json)
            ok("Account verified")
        }
        "LoanDisbursement" -> {
            val customer = customerOf(json)
            if (customer.state != 5) throw Refusal("Your loan is not ready for transfer")
            checkAccount(json)
            val amount = json.optInt("amount")
            if (amount <= 0 || amount > customer.loanLimit) throw Refusal("Amount exceeds your loan limit")
            if (json.optString("accountHolderName").isBlank()) throw Refusal("Please enter the account holder's name")
            customer.loanAmount = amount
            customer.loanDate = Calendar.getInstance()
            customer.state = 6
            ok("Amount transferred to your account")
        }
        "CustomerLoanGivenDate" -> {
            val customer = customerOf(json)
            val given = customer.loanDate ?: throw Refusal("No loan has been given")
            val lastDate = (given.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, loanDays) }
            val charges = charges(customer.loanAmount.toDouble())
            ok("Success").put("LoanAmount", money(customer.loanAmount * (1 + interestRate / 100)))
                    .put("LastDate", SimpleDateFormat("dd-MM-yyyy", Locale.US).format(lastDate.time))
                    .put("fileProcessingCharge", money(charges[0]))
                    .put("dmrCharge", money(charges[1]))
                    .put("Platformcharge", money(charges[2]))
        }
        else -> throw Refusal("Unknown method $method")
    }

    /** A new customer, or for a known number an update of that profile. */
    private fun register(json: JSONObject, image: Part?): JSONObject {
        val mobile = json.optString("MobileNo")
        if (!mobile.matches(Regex("\\d{10}"))) throw Refusal("Invalid mobile number")
        if (json.optString("CustomerName").isBlank()) throw Refusal("Please enter your name")
        val state = place(states, json.optString("StateID")) ?: throw Refusal("Please select your state")
        val district = place(state.districts, json.optString("DistrictID")) ?: throw Refusal("Please select your district")
        val known = customers[mobile]
        if (known == null && json.optString("password").isEmpty()) throw Refusal("Please enter a password")
        val customer = known ?: Customer(customers.size + 1, mobile)
        customers[mobile] = customer
        for (key in PROFILE_KEYS) if (json.has(key)) customer.profile[key] = json.optString(key)
        customer.profile["StateID"] = state.id
        customer.profile["DistrictID"] = district.id
        if (json.optString("password").isNotEmpty()) customer.password = json.optString("password")
        if (image != null && image.bytes.isNotEmpty()) customer.photo = store(customer, "photo", image)
        return ok(if (known == null) "Registration successful" else "Profile updated")
    }

    private fun store(customer: Customer, kind: String, part: Part): String {
        val name = "${customer.id}-$kind-${files.size + 1}.${part.fileName.orEmpty().substringAfterLast('.', "jpg")}"
        files[name] = part.bytes
        return name
    }

    private fun checkAccount(json: JSONObject) {
        if (!json.optString("accountno").matches(Regex("\\d{9,18}"))) throw Refusal("Invalid account number")
        if (!json.optString("ifsc").uppercase(Locale.US).matches(Regex("[A-Z]{4}0[A-Z0-9]{6}"))) throw Refusal("Invalid IFSC code")
    }

    private fun charges(amount: Double) = listOf(fileProcessingRate, moneyTransferRate, platformRate).map { amount * it / 100 }

    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    private fun form(request: RecordedRequest): Map<String, String> =
            request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
                java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

    private fun multipart(request: RecordedRequest): Map<String, Part> {
        val boundary = ByteString.encodeUtf8("--" + request.getHeader("Content-Type").substringAfter("boundary="))
        val partEnd = ByteString.encodeUtf8("\r\n" + boundary.utf8())
        val body = request.body
        val parts = HashMap<String, Part>()
        body.skip(body.indexOf(boundary) + boundary.size())
        while (body.readUtf8(2) == "\r\n") {
            val headers = body.readUtf8(body.indexOf(ByteString.encodeUtf8("\r\n\r\n")))
            body.skip(4)
            val bytes = body.readByteArray(body.indexOf(partEnd))
            body.skip(partEnd.size().toLong())
            val name = Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1]
            parts[name] = Part(Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1), bytes)
        }
        return parts
    }

    companion object {
        val PROFILE_KEYS = listOf("CustomerName", "CareOf", "Gender", "Address", "CityID", "Pincode", "Ref1Name",
                "Ref1Mobile", "Ref2Name", "Ref2Mobile", "Ref3Name", "Ref3Mobile", "Salary", "Employment_Type", "CompanyName")

        /** One server for the whole run; the app is pointed at it through endpoint.server.base. */
        val shared: Backend by lazy {
            Backend().start().also { System.setProperty("endpoint.server.base", it.baseUrl) }
        }
    }
}
