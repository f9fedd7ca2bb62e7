/*
 * Loads, edits and submits the signed-in user's profile. On create, spinner adapters are bound to
 * stateList and districtList, and a GetProfile request is sent through the base class's executes;
 * the reply arrives in onResponseHandler, which fills the form, adds the state and district to the
 * spinner lists and shows the stored image. Tapping the image goes through a storage permission
 * check to a camera or gallery chooser, and the picked image is shrunk, rotated and saved as a new
 * JPEG by compressImage before it is kept in f. Submitting checks the fields in a fixed order and
 * posts the JSON plus optional image as multipart.
 */
package `in`.fendelix.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText

import `in`.fendelix.R
import `in`.fendelix.pojo.BasePojo
import `in`.fendelix.pojo.ProfilePojo
import `in`.fendelix.pojo.ServiceTypePojo
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector
import `in`.fendelix.util.ImageLoadingUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class ProfileActivity : BaseActivity(), AdapterView.OnItemSelectedListener{

    /**
     * The JPEG written by compressImage after a successful camera or gallery pick. It stays null
     * until then, and submitProfile adds an image part only when it is set.
     */
    var f: File? = null
    /**
     * Assigned only in onActivityResult after a pick, so reading it before any pick throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profileBitmap: Bitmap
    /**
     * Request code for the gallery pick, told apart from CAMERA_REQUEST_CODE in onActivityResult.
     */
    private val SELECT_PHOTO = 457

    companion object {
        var CAMERA_REQUEST_CODE = 1
        /**
         * Passed as the request code to requestPermissions in addPermissionDialogMarshMallow.
         */
        private var READ_EXTERNAL_STORAGE = 101
    }

    /**
     * Refilled on every image tap from findUnAskedPermissions, then read in the same call.
     */
    private var permissionsToRequest: ArrayList<String>? = null
    private var permissionsRejected: ArrayList<String>? = null

    lateinit var pj: ProfilePojo

    private val FRANCHISE_COMMISSION_REQUEST_CODE = 1006

    /**
     * Set to the absolute path of f after each successful pick.
     */
    private var photoPath : String = ""

    /**
     * initialize runs after setContentView because it looks views up by id, and it also starts the
     * profile request, so the adapters exist before any reply arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        initialize()
        setListener()
    }

    var mobile = ""
    /**
     * Filled from the "State" key of the profile reply and sent as StateID; while empty,
     * submitProfile stops with the state error.
     */
    var state = ""
    var stateName = ""
    /**
     * Filled from the "District" key of the profile reply and sent as DistrictID; while empty,
     * submitProfile stops with the district error.
     */
    var district = ""
    var districtName = ""

    /**
     * Starts empty, is set by the profile reply and is overwritten in submitProfile by whichever
     * radio button is checked.
     */
    var gender = ""

    /**
     * Each adapter wraps its list object itself, so adding to the list and then calling
     * notifyDataSetChanged is enough to update the spinner.
     */
    lateinit var stateAdapter: ArrayAdapter<String>
    lateinit var districtAdapter: ArrayAdapter<String>

    var districtList = ArrayList<String>()
    var stateList = ArrayList<String>()

    /**
     * These codes go to executes and come back to onResponseHandler, which acts only on
     * GET_PROFILE_REQUEST_CODE.
     */
    private val STATE_REQUEST_CODE = 1001
    private val DISTRICT_REQUEST_CODE = 1002
    private val GET_PROFILE_REQUEST_CODE = 1003

    private fun initialize(){


        // The progress bar is handed to the base class first, because getProfile calls
        // showProgress at the end of this method.
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)

        setHeader("Register")


        stateAdapter = ArrayAdapter(this@ProfileActivity, android.R.layout.simple_spinner_dropdown_item, stateList)
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinnerState = findViewById<Spinner>(R.id.spinner_state)
        spinnerState.adapter = stateAdapter

        districtAdapter = ArrayAdapter(this@ProfileActivity, android.R.layout.simple_spinner_dropdown_item, districtList)
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinnerDistrict = findViewById<Spinner>(R.id.spinner_district)
        spinnerDistrict.adapter = districtAdapter

        getProfile()
    }

    private fun setListener(){
        findViewById<TextView>(R.id.tv_submit).setOnClickListener { submitProfile() }
        findViewById<TextView>(R.id.tv_logout).setOnClickListener { appLogout() }
        findViewById<ImageView>(R.id.iv_profile).setOnClickListener {
            // From Android M on, the storage permission is checked at runtime first. Older
            // versions grant it at install and go straight to the chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) addPermissionDialogMarshMallow() else showChooserDialog()
        }


        findViewById<Spinner>(R.id.spinner_state).setOnItemSelectedListener(this)
        findViewById<Spinner>(R.id.spinner_district).setOnItemSelectedListener(this)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        when(parent!!.getId()){

            R.id.spinner_state -> {

            }

            R.id.spinner_district -> {

            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Sends {"methodName":"GetState"} with STATE_REQUEST_CODE. When there is no connection, a
     * toast is shown and no progress bar appears.
     */
    private fun requestStates(){

        if(!ConnectionDetector.isConnected(this@ProfileActivity))
        {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        }
        else {

            showProgress()



            val jsonObject = JSONObject()
            try {

                jsonObject.put("methodName", "GetState")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val request = jsonObject.toString()

            executes(request, STATE_REQUEST_CODE)
        }
    }

    /**
     * Sends {"methodName":"GetDistrict","State":state} with DISTRICT_REQUEST_CODE, after the same
     * connection check as requestStates.
     */
    private fun getDistrict(state :String){

        if(!ConnectionDetector.isConnected(this@ProfileActivity))
        {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        }
        else {

            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("methodName", "GetDistrict")
                jsonObject.put("State", state)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val request = jsonObject.toString()

            executes(request, DISTRICT_REQUEST_CODE)
        }
    }

    /**
     * Sends the stored client token as TokenNumber. The reply fills the form in onResponseHandler.
     */
    private fun getProfile() {

        var isNet: Boolean = ConnectionDetector.isConnected(this@ProfileActivity)
        // The token is read before the connection check, so it is read even when the device is
        // offline.
        var token = getFromPrefs(AppConstant.CLIENT_TOKEN)

        if(!isNet)
        {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        }
        else {

            showProgress()

            val jsonObject = JSONObject()
            try {
                jsonObject.put("methodName", "GetProfile")
                jsonObject.put("TokenNumber", token)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val request = jsonObject.toString()

            executes(request, GET_PROFILE_REQUEST_CODE)
        }
    }

    /**
     * All fields are read first, and the reference list and image part are built next. Then the
     * checks run in this order: connection, first name, father name, gender, state, district,
     * city, address, pincode, mobile, references. The first check that fails shows one toast and
     * ends the call, and only a full pass sends the request.
     */
    private fun submitProfile() {

        val firstName = findViewById<TextInputEditText>(R.id.tie_first_name).text.toString().trim()
        val fatherName = findViewById<TextInputEditText>(R.id.tie_father_name).text.toString().trim()
        val city = findViewById<TextInputEditText>(R.id.tie_city).text.toString().trim()
        val address = findViewById<TextInputEditText>(R.id.tie_address).text.toString().trim()
        val pincode = findViewById<TextInputEditText>(R.id.tie_pin).text.toString().trim()
        val mobileNo = findViewById<TextInputEditText>(R.id.tie_mobile).text.toString().trim()

        val ref_name1 = findViewById<TextInputEditText>(R.id.tie_ref_name1).text.toString().trim()
        val ref_mobile1 = findViewById<TextInputEditText>(R.id.tie_ref_mobile1).text.toString().trim()
        val ref_name2 = findViewById<TextInputEditText>(R.id.tie_ref_name2).text.toString().trim()
        val ref_mobile2 = findViewById<TextInputEditText>(R.id.tie_ref_mobile2).text.toString().trim()
        val ref_name3 = findViewById<TextInputEditText>(R.id.tie_ref_name3).text.toString().trim()
        val ref_mobile3 = findViewById<TextInputEditText>(R.id.tie_ref_mobile3).text.toString().trim()


        // The loaded profile checks one of the radio buttons, and the user may check the other.
        if (findViewById<RadioButton>(R.id.rb_male).isChecked) gender = "Male"
        if (findViewById<RadioButton>(R.id.rb_female).isChecked) gender = "Female"

        val refList = ArrayList<ServiceTypePojo>()

        // A reference counts only when both its name and its mobile are filled. For example, name1
        // with an empty mobile1, plus a full second pair, gives a refList of size 1.
        if (!ref_name1.equals("") && !ref_mobile1.equals("")) {
            refList.add(ServiceTypePojo(ref_name1, ref_mobile1))
        }

        if (!ref_name2.equals("") && !ref_mobile2.equals("")) {
            refList.add(ServiceTypePojo(ref_name2, ref_mobile2))
        }

        if (!ref_name3.equals("") && !ref_mobile3.equals("")) {
            refList.add(ServiceTypePojo(ref_name3, ref_mobile3))
        }

        // The image part is built before validation, so it is also built when a check then fails.
        var filepart : MultipartBody.Part? = null

        if(f != null) {

            // The RequestBody wraps the file rather than its bytes, so the file is read when the
            // body is written and must still exist at send time.
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), f)
            // The part goes under the form field "ImagePath", named after the timestamped file
            // from getFilename.
            filepart = MultipartBody.Part.createFormData("ImagePath", f!!.getName(), requestFile)
        }

        if(!ConnectionDetector.isConnected(this@ProfileActivity))
        {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        }
        else if(TextUtils.isEmpty(firstName))
        {
            showValidationMessage(AppConstant.EMPTY_FIRST_NAME_ERROR)
        }
        else if(TextUtils.isEmpty(fatherName))
        {
            showValidationMessage(AppConstant.EMPTY_FATHER_NAME_ERROR)
        }
        else if(TextUtils.isEmpty(gender))
        {
            showValidationMessage(AppConstant.EMPTY_GENDER_ERROR_MESSAGE)
        }
        else if(TextUtils.isEmpty(state))
        {
            showValidationMessage(AppConstant.EMPTY_STATE_ERROR_MESSAGE)
        }
        else if(TextUtils.isEmpty(district))
        {
            showValidationMessage(AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE)
        }
        else if(TextUtils.isEmpty(city))
        {
            showValidationMessage(AppConstant.EMPTY_CITY_ERROR)
        }
        else if(TextUtils.isEmpty(address))
        {
            showValidationMessage(AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE)
        }
        else if(TextUtils.isEmpty(pincode))
        {
            showValidationMessage(AppConstant.EMPTY_PINCODE_ERROR_MESSAGE)
        }
        else if(TextUtils.isEmpty(mobileNo))
        {
            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
        }
        else if(refList.size == 0)
        {
            showValidationMessage(AppConstant.EMPTY_REF_LIST_ERROR)
        }
        else {

            showProgress()

            val jsonObject = JSONObject()
            jsonObject.put("methodName", "ServerRegistration")

            jsonObject.put("CustomerName", firstName)
            jsonObject.put("CareOf", fatherName)
            jsonObject.put("Gender", gender)
            jsonObject.put("Address", address)
            // State and district carry the values taken from the profile reply, because choosing a
            // spinner item does not change these fields. City is the text of the city field.
            jsonObject.put("DistrictID", district)
            jsonObject.put("StateID", state)
            jsonObject.put("CityID", city)
            // All six reference values are sent as typed, including half-filled pairs that refList
            // left out.
            jsonObject.put("Ref1Name", ref_name1)
            jsonObject.put("Ref1Mobile", ref_mobile1)
            jsonObject.put("Ref2Name", ref_name2)
            jsonObject.put("Ref2Mobile", ref_mobile2)
            jsonObject.put("Ref3Name", ref_name3)
            jsonObject.put("Ref3Mobile", ref_mobile3)
            jsonObject.put("MobileNo", mobileNo)
            jsonObject.put("Pincode", pincode)

            val requestInterface = getRequestInterface()

            val request = jsonObject.toString()

            // The request is disposed with the screen.
            disposables.add(
                    requestInterface.createFranchise(getMultiPartData(request),filepart)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(Consumer<BasePojo> { pojo ->
                                hideProgress()
                                // Status 0 closes the screen. Any other status keeps the form
                                // open, and the server's message is shown as a toast either way.
                                if(pojo.status == 0){
                                    finish()
                                }
                                showToast(pojo.message)
                            }, Consumer<Throwable> { e ->
                                hideProgress()
                                // A failed request hides the progress bar, prints the error and
                                // tells the user.
                                println(e)
                                showToast(getString(R.string.server_failure))
                            })
            )
        }
    }

    /**
     * Wraps the JSON string as a body with the multipart/form-data media type.
     */
    private fun getMultiPartData(value: String): RequestBody {
        return RequestBody.create(MediaType.parse("multipart/form-data"), value)
    }

    /**
     * Maps each error code to a string resource and shows it as a toast. Besides the codes
     * submitProfile passes, it also handles email and password codes. A code with no branch shows
     * nothing.
     */
    private fun showValidationMessage(errorCode : Int){

        if(errorCode == AppConstant.INTERNET_FAILURE)
        {
            val internet_message = getString(R.string.internet_failure)
            showToast(internet_message)
        }
        else if(errorCode == AppConstant.EMPTY_FIRST_NAME_ERROR)
        {
            val message = getString(R.string.name_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_FATHER_NAME_ERROR)
        {
            val message = getString(R.string.father_name_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_GENDER_ERROR_MESSAGE)
        {
            val message = getString(R.string.gender_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_STATE_ERROR_MESSAGE)
        {
            val message = getString(R.string.empty_state_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE)
        {
            val message = getString(R.string.empty_district_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_CITY_ERROR)
        {
            val message = getString(R.string.empty_city_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE)
        {
            val message = getString(R.string.empty_address_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_EMAIL_ERROR)
        {
            val message = getString(R.string.email_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_MOBILE_ERROR)
        {
            val message = getString(R.string.empty_mobile_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_PINCODE_ERROR_MESSAGE)
        {
            val message = getString(R.string.empty_pincode_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_REF_LIST_ERROR)
        {
            val message = getString(R.string.empty_ref_list_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_NEW_PASSWORD)
        {
            val message = getString(R.string.empty_password_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.EMPTY_CONFIRM_PASSWORD)
        {
            val message = getString(R.string.empty_confirm_password_error_message)
            showToast(message)
        }
        else if(errorCode == AppConstant.NO_MATCH_PASSWROD)
        {
            val message = getString(R.string.no_match_pass_reg_error_message)
            showToast(message)
        }
    }

    /**
     * The base class calls this with the request code given to executes, so one handler serves
     * every request this screen sends.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        try {

            // A non-JSON response, or any missing key below, throws. The catch block tells the
            // user, and the form stays partly filled or empty.
            var jsonObject = JSONObject(response)

            if(requestCode == GET_PROFILE_REQUEST_CODE) {
                // getString turns a numeric status into text, so a status of 0 and a status of "0"
                // both match.
                if (jsonObject.getString("status").equals("0")) {
                    // Each field is read with getString, which throws when the key is missing. One
                    // absent key therefore skips all the view updates below.
                    var name = jsonObject.getString("CustomerName")
                    var careOf  = jsonObject.getString("CareOf")
                    gender = jsonObject.getString("Gender")
                    var address = jsonObject.getString("Address")
                    var city = jsonObject.getString("CityID")
                    state = jsonObject.getString("State")
                    district = jsonObject.getString("District")
                    var pincode = jsonObject.getString("Pincode")
                    var phone = jsonObject.getString("MobileNo")
                    var image = jsonObject.getString("profileimage")
                    var ref1name = jsonObject.getString("Ref1Name")
                    var ref1phone = jsonObject.getString("Ref1Mobile")
                    var ref2name = jsonObject.getString("Ref2Name")
                    var ref2phone = jsonObject.getString("Ref2Mobile")
                    var ref3name = jsonObject.getString("Ref3Name")
                    var ref3phone = jsonObject.getString("Ref3Mobile")

                    findViewById<TextInputEditText>(R.id.tie_first_name).setText(name)
                    findViewById<TextInputEditText>(R.id.tie_father_name).setText(careOf)
                    // Any value other than exactly "Male", including "" or "male", checks the
                    // female button.
                    if(gender.equals("Male")){
                        findViewById<RadioButton>(R.id.rb_male).setChecked(true)
                    }
                    else{
                        findViewById<RadioButton>(R.id.rb_female).setChecked(true)
                    }
                    findViewById<TextInputEditText>(R.id.tie_address).setText(address)
                    // Entries are appended, not replaced, so each successful profile reply adds
                    // one more state and district to the spinners.
                    stateList.add(state)
                    stateAdapter.notifyDataSetChanged()
                    districtList.add(district)
                    districtAdapter.notifyDataSetChanged()
                    findViewById<TextInputEditText>(R.id.tie_city).setText(city)
                    findViewById<TextInputEditText>(R.id.tie_pin).setText(pincode)
                    findViewById<TextInputEditText>(R.id.tie_mobile).setText(phone)

                    findViewById<TextInputEditText>(R.id.tie_ref_name1).setText(ref1name)
                    findViewById<TextInputEditText>(R.id.tie_ref_mobile1).setText(ref1phone)
                    findViewById<TextInputEditText>(R.id.tie_ref_name2).setText(ref2name)
                    findViewById<TextInputEditText>(R.id.tie_ref_mobile2).setText(ref2phone)
                    findViewById<TextInputEditText>(R.id.tie_ref_name3).setText(ref3name)
                    findViewById<TextInputEditText>(R.id.tie_ref_mobile3).setText(ref3phone)

                    val imageView : ImageView = findViewById<ImageView>(R.id.iv_profile)

                    setImagedata(image, imageView)
                }
                else{
                    var message = jsonObject.getString("message")
                    showToast(message)
                }
            }

        } catch (e: Exception) {
            e.getStackTrace()
            showToast(getString(R.string.server_failure))
        }
    }

    override fun onErrorHandler(err: Throwable) {

    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked. If it has never been asked for, the system prompt is
     * shown and the permission is marked as asked, and no chooser opens on that tap. Otherwise,
     * with a single permission, the rejected list holds zero or one entry, so exactly one of the
     * two branches below runs.
     */
    private fun addPermissionDialogMarshMallow() {
        val permission = java.util.ArrayList<String>()

        permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val requestCode = READ_EXTERNAL_STORAGE

        permissionsToRequest = findUnAskedPermissions(permission)

        permissionsRejected = findRejectedPermissions(permission)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsToRequest!!.size > 0) {
                requestPermissions(permissionsToRequest!!.toTypedArray(), requestCode)
                for (perm in permissionsToRequest!!) {
                    markAsAsked(perm, getSharedPreferences())
                }

            } else {
                // A rejected count below the requested count means the permission is granted here,
                // so the chooser opens.
                if (permissionsRejected!!.size < permission.size) {
                    showChooserDialog()

                }
                // A rejected permission is asked for again instead of opening the chooser.
                if (permissionsRejected!!.size > 0) {
                    requestPermissions(permissionsRejected!!.toTypedArray(), requestCode)
                    for (perm in permissionsToRequest!!) {
                        markAsAsked(perm, getSharedPreferences())
                    }

                }

            }
        }
    }

    /**
     * Shows a full-screen translucent dialog with camera, gallery and close options. Each option
     * starts its activity for a result and then dismisses the dialog, and the picked image is
     * handled in onActivityResult.
     */
    fun showChooserDialog() {
        val imagePickerDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        imagePickerDialog.setContentView(R.layout.custom_imageupload_dialog)
        imagePickerDialog.setCancelable(true)

        val cameraLayout = imagePickerDialog.findViewById<LinearLayout>(R.id.cameraLayout)
        val galleryLayout = imagePickerDialog.findViewById<LinearLayout>(R.id.galleryLayout)
        val dialogCross = imagePickerDialog.findViewById<ImageView>(R.id.cross_dialog)

        dialogCross.setOnClickListener { imagePickerDialog.dismiss() }

        galleryLayout.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, SELECT_PHOTO)

            imagePickerDialog.dismiss()
        }

        cameraLayout.setOnClickListener {
            // CameraActivity is expected to return the saved image's path in the "key" extra.
            startActivityForResult(Intent(this@ProfileActivity, CameraActivity::class.java), CAMERA_REQUEST_CODE)
            imagePickerDialog.dismiss()
        }
        imagePickerDialog.show()
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves f, profileBitmap and photoPath as they
     * were. Any exception in either branch is shown as a toast with the exception text.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            try {

                if (requestCode == CAMERA_REQUEST_CODE) {
                    val imagePath = data!!.getStringExtra("key")

                    // The original capture is not uploaded as is; compressImage writes a smaller,
                    // rotated copy, and f points to that copy.
                    f = File(compressImage(imagePath, 0))
                    profileBitmap = BitmapFactory.decodeFile(f?.absolutePath)

                    Glide.with(findViewById<ImageView>(R.id.iv_profile)).load(profileBitmap).apply(RequestOptions.circleCropTransform()).into(findViewById<ImageView>(R.id.iv_profile))

                    photoPath = f!!.absolutePath
                } else if (requestCode == SELECT_PHOTO) {

                    val selectedImage = data!!.getData()
                    // The gallery returns a content Uri. The DATA column is queried for a file
                    // path, because compressImage and ExifInterface work on paths.
                    val filePath = arrayOf<String>(MediaStore.Images.ImageColumns.DATA)

                    val c = getContentResolver().query(selectedImage!!, filePath, null, null, null)
                    // The pick returns a single image, so only the first row is read.
                    c!!.moveToFirst()

                    val columnIndex = c.getColumnIndex(filePath[0])
                    val picturePath = c.getString(columnIndex)
                    c.close()

                    f = File(compressImage(picturePath, 1))
                    profileBitmap = BitmapFactory.decodeFile(f?.absolutePath)

                    // The saved copy is decoded again so the preview shows exactly what will be
                    // uploaded, cropped to a circle.
                    Glide.with(findViewById<ImageView>(R.id.iv_profile)).load(profileBitmap).apply(RequestOptions.circleCropTransform()).into(findViewById<ImageView>(R.id.iv_profile))

                    photoPath = f!!.absolutePath

                }

            } catch (e: Exception) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
            }

        }

    }

    /**
     * First the header is decoded to get the size, and a target size is worked out that fits
     * within 612 by 816 and keeps the aspect ratio. The image is then decoded at a reduced sample
     * size and drawn scaled into a bitmap of exactly the target size. That bitmap is rotated
     * according to the EXIF orientation and saved as JPEG at quality 80 to a new timestamped file,
     * whose path is returned.
     */
    fun compressImage(imageUri: String?, flag: Int): String {

        val filePath = imageUri
        var scaledBitmap: Bitmap? = null

        val options = BitmapFactory.Options()
        // Decode only the image bounds first, without allocating pixels
        options.inJustDecodeBounds = true
        var bmp = BitmapFactory.decodeFile(filePath, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth

        /*
            max Height and width values of the compressed image is taken as 612 x 816
        */

        val maxHeight = 816.0f
        val maxWidth = 612.0f
        var imgRatio = actualWidth.toFloat() / actualHeight.toFloat()
        val maxRatio = maxWidth / maxHeight

        // Images that fit both limits keep their size. Example: 4000x3000 gives a ratio of 1.333,
        // above 0.75, so the width becomes 612 and the height becomes 3000*612/4000 = 459.
        // 1000x3000 gives 0.333, so the height becomes 816 and the width 272. 3000x4000 matches
        // 0.75 exactly and becomes 612x816.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight
                actualWidth = (imgRatio * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth
                actualHeight = (imgRatio * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()
            }
        }

        // Decoding at a sample size avoids holding the full-resolution pixels in memory. After
        // this decode, outWidth and outHeight give the sampled size, not the original size.
        options.inSampleSize = ImageLoadingUtils(this).calculateInSampleSize(options, actualWidth, actualHeight)
        options.inJustDecodeBounds = false
        options.inDither = false
        // Sets a 16 KB scratch buffer for the decoder.
        options.inTempStorage = ByteArray(16 * 1024)

        try {
            bmp = BitmapFactory.decodeFile(filePath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        // These ratios map the sampled bitmap onto the target size. For example, if 4000x3000 were
        // decoded at 1000x750, both ratios would be 0.612 for a 612x459 target.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        // The bitmap is drawn centred on the canvas midpoint and scaled about that same point, so
        // it fills the canvas. With the numbers above, it is drawn from (-194,-145.5) to
        // (806,604.5), and scaling by 0.612 about (306,229.5) maps that to (0,0) to (612,459).
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = Canvas(scaledBitmap!!)
        canvas.setMatrix(scaleMatrix)
        // FILTER_BITMAP_FLAG smooths the bitmap while the matrix scales it down.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, Paint(Paint.FILTER_BITMAP_FLAG))

        val exif: ExifInterface
        try {
            exif = ExifInterface(filePath)

            // Any other orientation, including the default ORIENTATION_UNDEFINED, keeps the
            // identity matrix. The bitmap is still copied through createBitmap.
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            Log.d("EXIF", "Exif: $orientation")
            val matrix = Matrix()
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90f)
                Log.d("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180f)
                Log.d("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270f)
                Log.d("EXIF", "Exif: $orientation")
            }
            // A 90 or 270 degree rotation swaps width and height, so a 612x459 bitmap comes out as
            // 459x612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap!!, 0, 0, scaledBitmap!!.getWidth(), scaledBitmap!!.getHeight(), matrix, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var out: FileOutputStream? = null
        // Every call gets a new timestamped name, so each pick writes a separate file.
        val filename = getFilename()
        try {
            out = FileOutputStream(filename)

            scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return filename

    }

    fun getFilename(): String {
        // The file goes into the directory CameraActivity uses for its output, named after the
        // current time in milliseconds with a .jpg extension.
        var mediaStorageDir = CameraActivity.getOutputDirectory(this@ProfileActivity)

        val uriString = mediaStorageDir.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
        return uriString

    }
}
