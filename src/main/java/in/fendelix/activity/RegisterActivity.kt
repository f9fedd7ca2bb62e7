/*
 * Collects a new user's registration details on one screen and sends them, with an optional
 * profile photo, as a multipart request. On start it prefills the mobile number from the launching
 * intent and loads the states. Choosing a state clears the district spinner and reloads it, and
 * both lists are filled in onResponseHandler, which picks a parser by request code. A photo comes
 * from CameraActivity or the gallery and is shrunk and rotated by compressImage into a new JPEG
 * that is kept for upload. References can be typed or picked from contacts, and submitProfile
 * checks the fields in a fixed order and shows only the first failure before sending.
 */
package `in`.fendelix.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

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

import kotlinx.android.synthetic.main.activity_create_franchise.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the selection listener for both spinners, so onItemSelected tells them apart by the
 * parent view's id.
 */
class RegisterActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Request codes for the JSON calls. onResponseHandler compares reqid against these to choose a
     * parser, so each value must stay distinct.
     */
    private val FRANCHISE_COMMISSION_REQUEST_CODE = 1006
    private val STATE_REQUEST_CODE = 1001
    private val DISTRICT_REQUEST_CODE = 1002
    lateinit var pj: ProfilePojo
    var mobile ="";
    /**
     * The selected state and district ids and names. An empty id means the placeholder or nothing
     * is selected, and submitProfile treats empty as missing.
     */
    var state = "";
    var stateName = "";
    var district = "";
    var districtName = "";
    /**
     * Set only by the gender radio listener, and stays empty until Male or Female is checked.
     */
    var gender = "";
    /**
     * Starts as Salaried, and the two employment views switch it.
     */
    var empType = "Salaried";
    /**
     * Backing lists for the spinners. The placeholder added first to each list sits at position 0,
     * which onItemSelected treats as no choice.
     */
    var districtList= ArrayList<ServiceTypePojo>()
    var stateList = ArrayList<ServiceTypePojo>()
    lateinit var  stateAdapter : ArrayAdapter<ServiceTypePojo>
    lateinit var districtAdapter : ArrayAdapter<ServiceTypePojo>

    /**
     * Absolute path of the last compressed profile image, set in onActivityResult.
     */
    private var photoPath = ""
    /**
     * Filled by addPermissionDialogMarshMallow from findUnAskedPermissions and
     * findRejectedPermissions on each photo tap.
     */
    private var permissionsToRequest: ArrayList<String>? = null
    private var permissionsRejected: ArrayList<String>? = null

    lateinit var profileBitmap : Bitmap
    /**
     * The compressed profile image file. It stays null until a photo is picked, and submitProfile
     * then sends no image part.
     */
    var f : File? = null


    /**
     * Request codes for startActivityForResult, and onActivityResult branches on them.
     * loadContacts passes the contact codes straight through as the picker's request code, so the
     * result tells which reference row to fill.
     */
    companion object{
        private const val SELECT_PHOTO = 457
        var CAMERA_REQUEST_CODE = 1
        private var READ_EXTERNAL_STORAGE = 101
        var PERMISSIONS_REQUEST_READ_CONTACTS = 100
            private set
        var PICK_CONTACT_REF1 = 2015
            private set
        var PICK_CONTACT_REF2 = 2016
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_franchise)

        // initialize must run before setListener, because a spinner selection calls clearDistrict,
        // which needs districtAdapter to be set already.
        initialize();
        setListener();
    }

    /**
     * Binds both spinners to adapters over the shared lists, so later edits to the lists need only
     * notifyDataSetChanged, then starts the state request.
     */
    private fun initialize() {
        setupProgressBar(findViewById(R.id.progressbar))
        setHeader("Register");

        // Reads the "Mobile" extra from the launching intent into the field. submitProfile reads
        // the field back, so an edit the user makes takes precedence.
        mobile = intent.getStringExtra("Mobile");
        tie_mobile.setText(mobile)
        stateAdapter = ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item, stateList);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_state.setAdapter(stateAdapter);

        districtAdapter = ArrayAdapter<ServiceTypePojo>(this, android.R.layout.simple_spinner_dropdown_item, districtList)
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_district.setAdapter(districtAdapter);

        requestStates();
    }

    /**
     * Resets the district choice to a single placeholder entry, so a new state's districts are
     * appended after it starting at index 1.
     */
    fun clearDistrict(){
        district = "";
        districtList.clear();
        val serviceTypePojo = ServiceTypePojo("0", "Select District")
        districtList.add(serviceTypePojo)
        districtAdapter.notifyDataSetChanged()
    }

    /**
     * Wires every click, check and selection handler on the screen.
     */
    private fun setListener() {
        iv_profile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // From Marshmallow on, the storage permission is checked first; older versions go
                // straight to the chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    addPermissionDialogMarshMallow()
                } else {
                    showChooserDialog();
                }

            }
        })

        rb_gender.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // checkedId is -1 when the group is cleared. A label other than Male or Female
                // leaves gender unchanged.
                if (checkedId > -1) {
                    val radioButton = group.findViewById<RadioButton>(checkedId)
                    if (radioButton.text.toString().equals("Male")) {
                        gender = "Male";
                    }else if (radioButton.text.toString().equals("Female")) {
                        gender = "Female"
                    }
                }
            }
        })


        tv_salried.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Highlights the chosen toggle, resets the other one, and shows the company field
                // only for salaried users. The company text is still sent either way.
                tv_salried.background = this@RegisterActivity.resources.getDrawable(
                    R.drawable.bg_yellow_btn,
                    null
                );
                tv_self_emp.background = resources.getDrawable(R.drawable.bg_white_stroke_btn, null)
                empType = "Salaried";
                til_company_name.visibility = View.VISIBLE;
            } })


        tv_self_emp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tv_self_emp.background = this@RegisterActivity.resources.getDrawable(
                    R.drawable.bg_yellow_btn,
                    null
                );
                tv_salried.background =
                    resources.getDrawable(R.drawable.bg_white_stroke_btn, null);
                // The exact string "Self-Employed" is sent as Employment_Type.
                empType = "Self-Employed";
                til_company_name.visibility = View.GONE;
            }
        })

        tv_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                submitProfile();
            }
        })

        // Each reference icon opens the contact picker with its own request code.
        iv_ref1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                loadContacts(PICK_CONTACT_REF1);
            }
        })

        iv_ref2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                loadContacts(PICK_CONTACT_REF2);
            }
        })

        // The activity itself receives selections from both spinners.
        spinner_state.onItemSelectedListener = this
        spinner_district.onItemSelectedListener = this

    }


    /**
     * Position 0 is the placeholder in both spinners. A state event always clears the districts
     * first, so no district id from an earlier state survives. For example, picking position 3
     * stores stateList[3]'s id and name and requests its districts, while picking 0 leaves state
     * empty and the district list holding only its placeholder.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent!!.getId()) {
            R.id.spinner_state -> {
                clearDistrict();
                if (position != 0) {
                    state = stateList.get(position).ServiceTypeID;
                    stateName = stateList.get(position).ServiceTypeName;
                    getDistrict(state)
                } else  {
                    state = "";
                }
            }

            R.id.spinner_district -> {
                if (position != 0) {
                    district = districtList.get(position).ServiceTypeID;
                    districtName = districtList.get(position).ServiceTypeName;
                } else {
                    district = "";
                }
            }
        } }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Sends {"methodName":"GetState"} under STATE_REQUEST_CODE. When offline it only shows a
     * toast, and the state list stays empty.
     */
    private fun requestStates() {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE);
        }else{
            showProgress();
            val jsonObject = JSONObject()
            try {
                jsonObject.put("methodName", "GetState")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val data = jsonObject.toString();
            executes(data, STATE_REQUEST_CODE)
        }
    }

    /**
     * Works like requestStates with the chosen state id added under "State". The results are
     * appended to districtList after the placeholder.
     */
    private fun getDistrict(state: String) {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE);
        }else{
            showProgress();
            val jsonObject = JSONObject()
            try {
                jsonObject.put("methodName", "GetDistrict")
                jsonObject.put("State", state)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val data = jsonObject.toString();
            executes(data, DISTRICT_REQUEST_CODE)
        }
    }

    /**
     * Unlike the other requests, this sends a plain map through execute rather than a JSON string
     * through executes. Its response only produces a toast when status is not "0".
     */
    private fun getCommission() {
        if (!ConnectionDetector.isConnected(this)) {
            showToast(getString(R.string.internet_failure))
        } else {
            showProgress();
            val params = HashMap<String, String>()
            try {
                params["method"] = "franchisecommission";
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            execute(params, FRANCHISE_COMMISSION_REQUEST_CODE);
        }
    }

    /**
     * All text fields are trimmed, so input made only of spaces counts as empty.
     */
    private fun submitProfile() {
        val firstName = tie_first_name.text.toString().trim();
        val fatherName = tie_father_name.text.toString().trim();
        val city = tie_city.text.toString().trim();
        val address = tie_address.text.toString().trim();
        val pin = tie_pin.text.toString().trim();
        val mobile = tie_mobile.text.toString().trim();
        val ref_name1 = tie_ref_name1.text.toString().trim();
        val ref_mobile1 = tie_ref_mobile1.text.toString().trim();
        val ref_name2 = tie_ref_name2.text.toString().trim();
        val ref_mobile2 = tie_ref_mobile2.text.toString().trim();
        val password = tie_password.text.toString().trim()
        val confirmPassword = tie_confirm_password.text.toString().trim();

        // A reference counts only when both its name and its mobile are filled in.
        var refList= ArrayList<ServiceTypePojo>();
        if(!ref_name1.equals("") && !ref_mobile1.equals("")){
            refList.add(ServiceTypePojo(ref_name1,ref_mobile1));
        }
        if(!ref_name2.equals("") && !ref_mobile2.equals("")){
            refList.add(ServiceTypePojo(ref_name2,ref_mobile2));
        }

        var imageUpload: MultipartBody.Part? = null;

        // The image part is built before validation and is passed as null when no photo was
        // picked, so the photo is optional.
        if (f != null) {
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), f)
            imageUpload = MultipartBody.Part.createFormData("ImagePath", f!!.getName(), requestFile)
        }


        // The checks run in this order and stop at the first failure, so only one message shows
        // per tap. Connectivity is checked before any field.
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else if(TextUtils.isEmpty(firstName)) {
            showValidationMessage(AppConstant.EMPTY_FIRST_NAME_ERROR);
        } else if(TextUtils.isEmpty(fatherName)) {
            showValidationMessage(AppConstant.EMPTY_FATHER_NAME_ERROR);
        } else if(TextUtils.isEmpty(gender)) {
            showValidationMessage(AppConstant.EMPTY_GENDER_ERROR_MESSAGE);
        } else if(TextUtils.isEmpty(state)) {
            showValidationMessage(AppConstant.EMPTY_STATE_ERROR_MESSAGE);
        } else if(TextUtils.isEmpty(district)) {
            showValidationMessage(AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE);
        } else if(TextUtils.isEmpty(city)) {
            showValidationMessage(AppConstant.EMPTY_CITY_ERROR);
        } else if(TextUtils.isEmpty(address)) {
            showValidationMessage(AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE);
        } else if(TextUtils.isEmpty(pin)) {
            showValidationMessage(AppConstant.EMPTY_PINCODE_ERROR_MESSAGE);
        } else if(TextUtils.isEmpty(mobile)) {
            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR);
        } else if(refList.size<2) {
            showValidationMessage(AppConstant.EMPTY_REF_LIST_ERROR);
        } else if(ref_mobile2.equals(ref_mobile1)) {
            showValidationMessage(AppConstant.REF1_REF2_MATCH_ERROR);
        }else if (password.length == 0) {
            showValidationMessage(AppConstant.EMPTY_NEW_PASSWORD);
        } else if (confirmPassword.length == 0) {
            showValidationMessage(AppConstant.EMPTY_CONFIRM_PASSWORD);
        } else if (!password.equals(confirmPassword)) {
            showValidationMessage(AppConstant.NO_MATCH_PASSWROD);
        }else {
            // The JSON key names are what the server reads. The city is sent as the typed text
            // under CityID.
            showProgress();
            val jsonObject = JSONObject()
            jsonObject.put("methodName", "ServerRegistration")
            jsonObject.put("CustomerName", firstName);
            jsonObject.put("CareOf", fatherName);
            jsonObject.put("Gender", gender);
            jsonObject.put("Address", address);
            jsonObject.put("DistrictID", district);
            jsonObject.put("StateID", state);
            jsonObject.put("CityID", city);
            jsonObject.put("Ref1Name", ref_name1);
            jsonObject.put("Ref1Mobile", ref_mobile1);
            jsonObject.put("Ref2Name", ref_name2);
            jsonObject.put("Ref2Mobile", ref_mobile2);
            jsonObject.put("MobileNo", mobile);
            jsonObject.put("Pincode", pin);
            jsonObject.put("password", password);
            // Salary and company name are read only here and are sent even when empty, since no
            // check covers them.
            val salary = tie_salary.text.toString().trim()
            jsonObject.put("Salary", salary)
            jsonObject.put("Employment_Type", empType)
            val company_name = tie_company_name.text.toString().trim()
            jsonObject.put("CompanyName", company_name)

            // subscribeOn puts the call on the io scheduler and observeOn brings both callbacks
            // back to the main thread, so they may touch views. It is disposed with the screen.
            disposables.add(
                getRequestInterface().createFranchise( getMultiPartData(jsonObject.toString()), imageUpload).observeOn(
                    AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                    Consumer<BasePojo> {
                        run {
                            hideProgress();
                            // Status 0 closes the screen. The server's message is toasted in both
                            // cases, so the user still sees it after finish.
                            if(it.status==0){
                                finish()
                            }
                            showToast(it.message);
                        }
                    },
                    Consumer<Throwable> {
                        run {
                            hideProgress();
                            println(it)
                            showToast(getString(R.string.server_failure))
                        }
                    }
                )
            )
        }
    }

    /**
     * Wraps the JSON text as a request body with the multipart/form-data media type, so it can
     * travel next to the optional image part.
     */
    private fun getMultiPartData(data: String): RequestBody {
        return RequestBody.create(MediaType.parse("multipart/form-data"), data)
    }

    /**
     * Opens the contact picker directly on older versions or once READ_CONTACTS is granted.
     * Otherwise this call only asks for the permission and does not open the picker.
     */
    private fun loadContacts(pick_ref: Int) {
        var builder = StringBuilder()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_READ_CONTACTS
            )
        } else {
            getContacts(pick_ref)
        }
    }

    private fun getContacts(pick_ref: Int) {
        // Android version is lesser than 6.0 or the permission is already granted.
        val contactPickerIntent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )
        startActivityForResult(contactPickerIntent, pick_ref)
    }

    /**
     * Maps each AppConstant error code to a string resource and toasts it. A code with no matching
     * branch shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        } else if(errorCode == AppConstant.EMPTY_FIRST_NAME_ERROR) {
            showToast(getString(R.string.name_error_message))
        } else if(errorCode == AppConstant.EMPTY_FATHER_NAME_ERROR) {
            showToast(getString(R.string.father_name_error_message))
        } else if(errorCode == AppConstant.EMPTY_GENDER_ERROR_MESSAGE) {
            showToast(getString(R.string.gender_error_message))
        } else if(errorCode == AppConstant.EMPTY_STATE_ERROR_MESSAGE){
            showToast(getString(R.string.empty_state_error_message));
        }else if(errorCode == AppConstant.EMPTY_DISTRICT_ERROR_MESSAGE){
            showToast(getString(R.string.empty_district_error_message));
        }else if(errorCode == AppConstant.EMPTY_CITY_ERROR){
            showToast(getString(R.string.empty_city_error_message));
        }else if(errorCode == AppConstant.EMPTY_ADDRESS_ERROR_MESSAGE){
            showToast(getString(R.string.empty_address_error_message));
        }else if(errorCode == AppConstant.EMPTY_EMAIL_ERROR){
            showToast(getString(R.string.email_error_message));
        }else if(errorCode == AppConstant.EMPTY_MOBILE_ERROR){
            showToast(getString(R.string.empty_mobile_error_message));
        }else if(errorCode == AppConstant.EMPTY_PINCODE_ERROR_MESSAGE){
            showToast(getString(R.string.empty_pincode_error_message));
        }else if(errorCode == AppConstant.EMPTY_REF_LIST_ERROR){
            showToast(getString(R.string.empty_ref_list_error_message));
        }else if(errorCode == AppConstant.EMPTY_NEW_PASSWORD){
            showToast(getString(R.string.empty_password_error_message));
        }else if(errorCode == AppConstant.EMPTY_CONFIRM_PASSWORD){
            showToast(getString(R.string.empty_confirm_password_error_message));
        }else if(errorCode == AppConstant.NO_MATCH_PASSWROD){
            showToast(getString(R.string.no_match_pass_reg_error_message));
        } else if(errorCode == AppConstant.REF1_REF2_MATCH_ERROR){
            showToast(getString(R.string.ref1_ref2_match_error_message));
        }
    }

    override fun onErrorHandler(err: Throwable) {
    }

    /**
     * Dispatches on reqid, which is compared against the codes that requestStates, getDistrict and
     * getCommission pass along. Any parse error, such as a missing "status" or "data", falls into
     * the catch and shows the server-failure toast.
     */
    override fun onResponseHandler(response: String, reqid: Int) {
        try {
            val jsonObject = JSONObject(response)
            if (reqid == FRANCHISE_COMMISSION_REQUEST_CODE) {
                // Here status is compared as a string, while the state and district branches read
                // it as an int.
                if (!jsonObject.getString("status").equals("0")) {
                    val error = jsonObject.getString("message")
                    showToast(error)
                }
            }else  if (reqid == STATE_REQUEST_CODE) {
                if (jsonObject.getInt("status") == 0) {
                    val dataArray = jsonObject.getJSONArray("data")
                    // The placeholder is added before the server rows, so state ids begin at
                    // position 1, which onItemSelected relies on. The list is not cleared first.
                    var serviceTypePojo = ServiceTypePojo("0", "Select State")
                    stateList.add(serviceTypePojo)
                    for (i in 0 until dataArray.length()) {
                        val object1: JSONObject = dataArray.getJSONObject(i)
                        // optString yields an empty string for a missing key instead of throwing.
                        val id = object1.optString("stateId")
                        val name = object1.optString("stateName")
                        serviceTypePojo = ServiceTypePojo(id, name)
                        stateList.add(serviceTypePojo)
                    }
                    stateAdapter.notifyDataSetChanged()
                } else {
                    val error = jsonObject.getString("message")
                    showToast(error)
                }
            }else  if (reqid == DISTRICT_REQUEST_CODE) {
                if (jsonObject.getInt("status") == 0) {
                    val dataArray = jsonObject.getJSONArray("data")
                    // No placeholder is added here, because clearDistrict already put one at index
                    // 0 before getDistrict was called. District rows are read from the cityId and
                    // cityName keys.
                    for (i in 0 until dataArray.length()) {
                        val object1: JSONObject = dataArray.getJSONObject(i)
                        val id = object1.optString("cityId")
                        val name = object1.optString("cityName")
                        val serviceTypePojo = ServiceTypePojo(id, name)
                        districtList.add(serviceTypePojo)
                    }
                    districtAdapter.notifyDataSetChanged()
                } else {
                    val error = jsonObject.getString("message")
                    showToast(error)
                }
            }
        } catch (e: java.lang.Exception) {
            e.getStackTrace()
            showToast(getString(R.string.server_failure))
        }
    }


    /**
     * Requests the storage permission before showing the image chooser.
     */
    private fun addPermissionDialogMarshMallow() {
        // Only WRITE_EXTERNAL_STORAGE is checked, and the READ_EXTERNAL_STORAGE constant serves as
        // the request code.
        val permissions =
            ArrayList<String>()
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val rc = READ_EXTERNAL_STORAGE
        permissionsToRequest = findUnAskedPermissions(permissions)
        //get the permissions we have asked for before but are not granted..
        //we will store this in a global list.to be used later.
        permissionsRejected = findRejectedPermissions(permissions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // if user has not been asked any permission.
            if (permissionsToRequest!!.size > 0) {
                // The first time, the permissions are requested and each one is recorded as asked;
                // the chooser is not opened in this call.
                requestPermissions(
                    permissionsToRequest!!.toTypedArray(),
                    rc
                )
                for (permission in permissionsToRequest!!) {
                    val sharedPreferences = getSharedPreferences()
                    markAsAsked(
                        permission,
                        sharedPreferences
                    )
                }
            } else {
                // With one permission in the list, this is true only when none are rejected. For
                // example, rejected size 0 < 1 opens the chooser, while rejected size 1 does not.
                if (permissionsRejected!!.size <permissions.size){
                    showChooserDialog();
                }
                // Permissions that were asked before but are still denied are requested again.
                if (permissionsRejected!!.size > 0) {
                    // need to request the rejected permissions again.
                    requestPermissions(
                        permissionsRejected!!.toTypedArray(),
                        rc
                    )
                    // mark all these as asked..
                    for (permission in permissionsToRequest!!) {
                        val sharedPreferences = getSharedPreferences()
                        markAsAsked(
                            permission,
                            sharedPreferences
                        )
                    }
                }
            }
        }
    }
    /** * Method for picking profile image*/
    fun showChooserDialog() {
        // Shows a translucent, cancelable dialog with camera, gallery and close options. Each
        // choice dismisses the dialog after starting its activity.
        val dialog =
            Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.custom_imageupload_dialog)
        dialog.setCancelable(true)
        val imOrderCam =
            dialog.findViewById<LinearLayout>(R.id.cameraLayout)
        val gallery =
            dialog.findViewById<LinearLayout>(R.id.galleryLayout)
        val cross =
            dialog.findViewById<ImageView>(R.id.cross_dialog)
        cross.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })
        gallery.setOnClickListener {
            // The gallery result arrives under SELECT_PHOTO and is resolved to a file path in
            // onActivityResult.
            val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(photoPickerIntent, SELECT_PHOTO)
            dialog.dismiss()
        }
        imOrderCam.setOnClickListener {
            // CameraActivity's result arrives under CAMERA_REQUEST_CODE, and onActivityResult
            // reads the path from its "key" extra.
            startActivityForResult(
                Intent(this, CameraActivity::class.java),
                CAMERA_REQUEST_CODE
            )
            dialog.dismiss()

        }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored. Any exception in the branches below, including a null
        // intent or cursor, becomes a toast of the exception text instead of a crash.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == CAMERA_REQUEST_CODE) {
                    // The camera result carries the image file path under "key".
                    var key: String = data!!.getStringExtra("key")
                    // compressImage writes a new, smaller JPEG, and the file is stored so that
                    // submitProfile uploads it.
                    f = File(compressImage(key, 0))
                    profileBitmap = BitmapFactory.decodeFile(f?.absolutePath)
                    Glide.with(iv_profile)
                        .load(profileBitmap)
                        .apply(RequestOptions.circleCropTransform())
                        .into(iv_profile)
                    photoPath = f!!.absolutePath
                } else if (requestCode == SELECT_PHOTO) {
                    val selectedPhotoURI = data!!.data
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, because compressImage and ExifInterface need a path.
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    val cursor = contentResolver.query(
                        selectedPhotoURI!!,
                        filePathColumn, null, null, null
                    )
                    // Only the first row is read, since a single image was picked.
                    cursor!!.moveToFirst()
                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                    val picturePath = cursor.getString(columnIndex)
                    cursor.close()
                    f = File(compressImage(picturePath, 1))
                    profileBitmap = BitmapFactory.decodeFile(f?.absolutePath)
                    Glide.with(iv_profile)
                        .load(profileBitmap)
                        .apply(RequestOptions.circleCropTransform())
                        .into(iv_profile)
                    photoPath = f!!.absolutePath
                }else if (requestCode == PICK_CONTACT_REF1) {
                    // The picker was opened on Phone.CONTENT_URI, so the returned row has the
                    // NUMBER and DISPLAY_NAME columns.
                    val contactData = data!!.data
                    val cursor = contentResolver.query(contactData!!, null, null, null, null)
                    cursor!!.moveToFirst()

                    val phoneIndex =
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val nameIndex =
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)

                    Log.d("phone number", cursor.getString(phoneIndex))
                    var phone = cursor.getString(phoneIndex)
                    // Removes every "+91" and every space. For example, "+91 98 76" becomes
                    // "9876".
                    phone =  phone!!.replace("+91", "").replace(" ", "")
                    var name = cursor.getString(nameIndex)
                    cursor.close()
                    tie_ref_name1.setText(name)
                    tie_ref_mobile1.setText(phone)
                }
                else if (requestCode == PICK_CONTACT_REF2) {
                    // Same as the first reference, but it fills the second reference's fields.
                    val contactData = data!!.data
                    val cursor = contentResolver.query(contactData!!, null, null, null, null)
                    cursor!!.moveToFirst()

                    val phoneIndex =
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val nameIndex =
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)

                    Log.d("phone number", cursor.getString(phoneIndex))
                    var phone = cursor.getString(phoneIndex)
                    phone =  phone!!.replace("+91", "").replace(" ", "")
                   var name = cursor.getString(nameIndex)
                    cursor.close()
                    tie_ref_mobile2.setText(phone)
                    tie_ref_name2.setText(name)
                }
            } catch (e: Exception) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Method to compress image.
     */
    fun compressImage(imageUri: String?, i: Int): String {
        // Decodes the image at the given path, scales it to fit within 612 by 816 while keeping
        // its aspect ratio, rotates it by its EXIF orientation, and writes it as a JPEG with
        // quality 80 to a new path from getFilename, which is returned.
        val filePath = imageUri

        var scaledBitmap: Bitmap? = null
        val options = BitmapFactory.Options()

        //      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
        //      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true
        var bmp = BitmapFactory.decodeFile(filePath, options)
        var actualHeight = options.outHeight
        var actualWidth = options.outWidth

        //      max Height and width values of the compressed image is taken as 816x612
        val maxHeight = 816.0f
        val maxWidth = 612.0f
        // Width over height is compared with 612/816 = 0.75. For example, a 3000 by 4000 image has
        // ratio 0.75, so it takes the else branch and becomes exactly 612 by 816.
        var imgRatio = actualWidth / actualHeight.toFloat()
        val maxRatio = maxWidth / maxHeight

        //      width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A taller image is fitted by height. For example, 1000 by 2000 has ratio 0.5 < 0.75,
            // so the scale is 816/2000 = 0.408 and the size becomes 408 by 816.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight
                actualWidth = (imgRatio * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) {
                // A wider image is fitted by width. For example, 4000 by 3000 has ratio 1.33 >
                // 0.75, so the scale is 612/4000 = 0.153 and the size becomes 612 by 459.
                imgRatio = maxWidth / actualWidth
                actualHeight = (imgRatio * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()
            }
        }

        //      setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = ImageLoadingUtils(this).calculateInSampleSize(options, actualWidth, actualHeight)

        //      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false

        // Turns off dithering and gives the decoder a 16 KB scratch buffer for the full decode.
        options.inDither = false
        options.inTempStorage = ByteArray(16 * 1024)
        try {
            //          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }
        try {
            // An empty ARGB_8888 canvas of the exact target size, so the output's size does not
            // depend on inSampleSize.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }
        // After the full decode, outWidth and outHeight hold the subsampled size, so these ratios
        // bridge the rest of the way to the target size.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f
        val scaleMatrix = Matrix()
        // Scales about the centre, and the bitmap is drawn centred there, so the scaled image
        // fills the target canvas with filtering for smoother edges.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)
        val canvas = Canvas(scaledBitmap!!)
        canvas.setMatrix(scaleMatrix)
        canvas.drawBitmap(
            bmp, middleX - bmp.width / 2, middleY - bmp.height / 2,
            Paint(Paint.FILTER_BITMAP_FLAG)
        )

        val exif: ExifInterface
        try {
            // The orientation is read from the source file, since the new bitmap carries no EXIF
            // data. A failure to read it leaves the image unrotated.
            exif = ExifInterface(filePath)
            // Any other orientation leaves the identity matrix.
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
            // Makes a rotated, filtered copy. With the identity matrix, the copy has the same
            // pixels.
            scaledBitmap = Bitmap.createBitmap(
                scaledBitmap!!, 0, 0,
                scaledBitmap.width, scaledBitmap.height, matrix,
                true
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val out: FileOutputStream?
        val filename = getFilename()
        try {
            // The path is created here, and every call writes a new file.
            out = FileOutputStream(filename)

            //          write the compressed bitmap at the destination specified by filename.
            scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return filename
    }

    /**
     * Builds the path inside CameraActivity's output directory, named by the current time in
     * milliseconds with a .jpg extension.
     */
    fun getFilename(): String {
        return (CameraActivity.getOutputDirectory(this@RegisterActivity).absolutePath + "/" + System.currentTimeMillis() + ".jpg")
    }

}
