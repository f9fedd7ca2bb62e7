/*
 * Lets a user attach an image to each KYC document type fetched from the server and then uploads
 * them one after another. Document types arrive through executes and onResponseHandler into list,
 * which the RecyclerView adapter shows. Tapping a row records its name in docType, asks for
 * storage permission where needed and opens a camera-or-gallery chooser. The returned image is
 * shrunk and re-encoded by compressImage, then attached to the matching list entry by addInFiles.
 * Submitting checks that every entry except code "BS" has a file, then uploadAllDocs sends them in
 * list order, each request started from the previous reply, and onAllDocUploaded moves on only
 * when every entry is flagged uploaded. State and district pickers follow the same request
 * pattern, with the district cleared whenever the state changes.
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
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import `in`.fendelix.R
import `in`.fendelix.adapter.DocTypeAdapter
import `in`.fendelix.pojo.DocTypePojo
import `in`.fendelix.pojo.DocUploadStatusPojo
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
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_upload_kyc.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class UploadKYCActivity : BaseActivity(), AdapterView.OnItemSelectedListener, View.OnClickListener {


    lateinit var pj: ProfilePojo
    var files: HashMap<String, File> = HashMap()
    /**
     * Document types in server order. Each entry carries the chosen file (doc), the server's
     * stored image name and the isUploaded flag, and this order is also the upload order.
     */
    var list: ArrayList<DocTypePojo> = ArrayList()
    private var photoPath: String = ""
    var from: String = ""
    /**
     * Ids of the chosen state and district, kept as "" while a spinner sits on its placeholder at
     * position 0.
     */
    var state: String = ""
    var stateName: String = ""
    var district: String = ""
    var districtName: String = ""
    lateinit var profileBitmap: Bitmap

    lateinit var stateAdapter: ArrayAdapter<ServiceTypePojo>
    lateinit var districtAdapter: ArrayAdapter<ServiceTypePojo>

    /**
     * Request codes are passed to executes and matched in onResponseHandler to tell the replies
     * apart. The values 1001, 1002 and 1006 are distinct, so each branch sees only its own reply.
     */
    private val KYC_DOCUMENT_REQUEST_CODE = 1006

    var districtList: ArrayList<ServiceTypePojo> = ArrayList()
    var stateList: ArrayList<ServiceTypePojo> = ArrayList()

    private val STATE_REQUEST_CODE = 1001
    private val DISTRICT_REQUEST_CODE = 1002
    /**
     * Name of the last tapped document row, read from its view tag. addInFiles uses it to decide
     * which entry the returned image belongs to.
     */
    private var docType: String = ""
    lateinit var adapter: DocTypeAdapter
    /**
     * Filled by addPermissionDialogMarshMallow on each tap and read only there.
     */
    private var permissionsRejected: ArrayList<String>? = null
    private var permissionsToRequest: ArrayList<String>? = null


    companion object {
        /**
         * SELECT_PHOTO and CAMERA_REQUEST_CODE are matched in onActivityResult.
         * READ_EXTERNAL_STORAGE is only the request code handed to requestPermissions.
         */
        private const val SELECT_PHOTO = 457
        var CAMERA_REQUEST_CODE = 1
        private var READ_EXTERNAL_STORAGE = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_kyc)
        initialize()
        setListener()
        // The adapter wraps the same list instance that onResponseHandler appends to and
        // addInFiles edits, so notifyDataSetChanged on it shows those changes without passing a
        // new list.
        adapter = DocTypeAdapter(list)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

    }


    /**
     * Hooks up the progress bar, sets the title and starts loading document types. With no
     * connection only a toast is shown and the list stays empty, which later makes submitProfile
     * refuse to upload.
     */
    private fun initialize() {

        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)

        setHeader("Upload KYC")

        getDocTypes()
    }

    /**
     * Resets the district choice to a single "Select District" placeholder at position 0, which
     * onItemSelected treats as no choice. Previously loaded districts are dropped so a new state's
     * districts are appended after the placeholder alone.
     */
    fun clearDistrict(){
        district = ""
        districtList.clear()
        districtList.add(ServiceTypePojo("0","Select District"))
        districtAdapter.notifyDataSetChanged()
    }

    /**
     * The submit button is the only trigger for submitProfile in this class.
     */
    private fun setListener() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                submitProfile()
            }
        })
    }


    /**
     * Handles taps on document rows (id cv_doc) that carry the document name under the
     * R.string.doc_type tag. On API 23 and up the permission path decides whether the chooser
     * opens; below that it opens at once, since runtime permissions do not exist there.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.cv_doc -> {
                docType = v.getTag(R.string.doc_type) as String
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    addPermissionDialogMarshMallow()
                }
                else {
                    showChooserDialog()
                }

            }
        }
    }


    /**
     * Position 0 of both spinners is a placeholder, so only positions from 1 store an id and name.
     * Picking a state always clears the district first: choosing the state at position 3 stores
     * its id, empties districts down to the placeholder and requests that state's districts, while
     * going back to position 0 leaves both ids empty.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent!!.id) {
            R.id.spinnerDistrict -> {
                if (position != 0) {
                    district = districtList[position].ServiceTypeID
                    districtName = districtList[position].ServiceTypeName
                }else{
                    district = ""
                }
            }
            R.id.spinnerState -> {
                clearDistrict()
                if (position != 0) {
                    state = stateList[position].ServiceTypeID
                    stateName = stateList[position].ServiceTypeName
                    getDistrict(state)
                }else{
                    state = ""
                }
            }
        }
    }



    override fun onNothingSelected(parent: AdapterView<*>?) {
    }


    /**
     * Builds {"MethodName":"GetState"} and hands it to executes with STATE_REQUEST_CODE. The reply
     * is parsed in onResponseHandler into stateList.
     */
    private fun getState() {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "GetState")

            } catch (e: JSONException) {

                e.printStackTrace()
            }

            executes(jsonObject.toString(), STATE_REQUEST_CODE)
        }
    }

    /**
     * Same pattern for districts, adding the chosen StateID. The reply appends to districtList
     * after the placeholder left by clearDistrict.
     */
    private fun getDistrict(state: String) {
        if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("MethodName", "GetDistrict")
                jsonObject.put("StateID", state)

            } catch (e: JSONException) {

                e.printStackTrace()
            }

            executes(jsonObject.toString(), DISTRICT_REQUEST_CODE)
        }
    }

    /**
     * Requests the KYC document types. This call spells its key "methodName" in lower camel case,
     * unlike the state and district calls, and reports a missing connection through a toast
     * directly.
     */
    private fun getDocTypes() {
        if (!ConnectionDetector.isConnected(this)) {
            showToast(getString(R.string.internet_failure))
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.put("methodName", "GetKYCDocument")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            executes(jsonObject.toString(), KYC_DOCUMENT_REQUEST_CODE)
        }
    }

    /**
     * Every loaded document must have a file, except those whose code is "BS", which may be left
     * empty. The loop stops at the first gap so only one toast shows; with all files present the
     * upload chain starts at index 0.
     */
    private fun submitProfile() {
        getFromPrefs(AppConstant.USER_ID)

        // An empty list means the document types never loaded, so there is nothing to upload yet.
        var valid = list.isNotEmpty()
        if (!valid) showToast("Please Upload All Documents.")
        for (doc in list){
            if(doc.doc == null && doc.docCode != "BS"){
                valid = false
                showToast("Please Upload All Documents.")
                break
            }
        }

        if(valid){
            uploadAllDocs(0)
        }
    }

    /**
     * Sends the document at index and, once its reply arrives, calls itself for index + 1, so at
     * most one upload is in flight and uploads follow list order. An entry coded "BS" with no file
     * is marked uploaded without a request. For [A, B, BS with no file], A's reply starts B, and
     * B's reply calls index 2, which is skipped and, being last, calls onAllDocUploaded.
     */
    private fun uploadAllDocs(index:Int) {
        val doc = list.get(index).doc
        val code = list.get(index).docCode

        var multipartBody: MultipartBody.Part? = null
        // Only a document with a file gets an ImagePath part; a "BS" entry that does have a file
        // is uploaded like any other.
        if(doc != null) {
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), doc)
            multipartBody =
                MultipartBody.Part.createFormData("ImagePath", doc.getName(), requestBody)
        }
        val clientToken = getFromPrefs(AppConstant.CLIENT_TOKEN)

        // On the last entry nothing is left to start, so the final check runs here instead of
        // another call.
        if(list.get(index).docCode == "BS" && list.get(index).doc == null && index + 1 == list.size) {
            list.get(index).isUploaded = true
            onAllDocUploaded()
        }
        else if(list.get(index).docCode == "BS" && list.get(index).doc == null && index + 1 < list.size){

            list.get(index).isUploaded = true
            uploadAllDocs(index + 1)
        }
        else if (!ConnectionDetector.isConnected(this)) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            // The JSON metadata goes as its own multipart body alongside the image part, and
            // KycType tells the server which document this image is for.
            jsonObject.put("methodName", "UploadImage")
            jsonObject.put("TokenNumber", clientToken)
            jsonObject.put("KycType", code)
            // The upload is disposed with the screen.
            disposables.add(
                getRequestInterface().uploadDoc(
                    getMultiPartData(jsonObject.toString()),
                    multipartBody
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer { uploadStatus: DocUploadStatusPojo ->
                        hideProgress()
                        // Status 0 records the server's image name and flags success. Any other
                        // status shows the server message, leaves the flag false and still moves
                        // to the next document, so one rejection does not stop the rest.
                        if (uploadStatus.status == 0) {
                            list.get(index).uploadedImageName = uploadStatus.imageName
                            list.get(index).isUploaded = true
                        } else {
                            showToast(uploadStatus.message)

                        }

                        // If a next index exists the chain continues; otherwise the final check
                        // runs after the last reply.
                        if(index + 1 < list.size) {
                            uploadAllDocs(index + 1)
                        }
                        else{
                            onAllDocUploaded()
                        }
                    }, Consumer<Throwable>{
                        hideProgress()
                        println(it)
                        showToast(getString(R.string.server_failure))
                    })
            )
        }
    }

    /**
     * Passes only when every entry, including skipped "BS" ones, has isUploaded set; otherwise it
     * asks for a resubmission. Calling finish after starting VerifyStatusActivity removes this
     * screen from the back stack.
     */
    private fun onAllDocUploaded(){
        var allDocUploaded = true
        for (doc in list){
            if(!doc.isUploaded){
                allDocUploaded = false
                showToast("Please re-submit all the Documents.")
                break
            }
        }

        if(allDocUploaded){
            startActivity(Intent(this, VerifyStatusActivity::class.java))
            finish()
        }
    }

    /**
     * Wraps a plain string as a multipart/form-data request body, used for the JSON metadata part
     * of an upload.
     */
    private fun getMultiPartData(value: String): RequestBody {
        return RequestBody.create(
                MediaType.parse("multipart/form-data"), value)
    }

    /**
     * Only INTERNET_FAILURE produces a message; any other code is ignored.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE)
            showToast(getString(R.string.internet_failure))
    }

    /**
     * Dispatches on the request code given to executes. The document reply reads a lowercase
     * "status" key, while state and district replies read "Status" and "Error Description". Each
     * branch appends to its list rather than replacing it.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        val jsonObject: JSONObject
        try {
            jsonObject = JSONObject(response)
            if (requestCode == KYC_DOCUMENT_REQUEST_CODE) {
                if (jsonObject.getString("status") == "0") {
                    val data = jsonObject.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val doc = data.getJSONObject(i)
                        // doc_id is read with getInt, which throws when it is missing or not a
                        // number, while name and code fall back to "" through optString.
                        val doc_id = doc.getInt("doc_id")
                        val doc_name = doc.optString("doc_name")
                        val doc_code = doc.optString("doc_code")

                        // New entries start with no file, an empty uploaded image name and
                        // isUploaded false.
                        val docPOJO = DocTypePojo(doc_id, doc_name,doc_code,null,"",false)

                        list.add(docPOJO)
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    showToast(jsonObject.getString("message"))
                }
            }
            else if (requestCode == STATE_REQUEST_CODE) {
                if (jsonObject.getString("Status") == "0") {
                    val data = jsonObject.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val doc = data.getJSONObject(i)
                        val id = doc.optString("StateID")
                        val name = doc.optString("StateName")
                        val docPOJO = ServiceTypePojo(id, name)
                        stateList.add(docPOJO)
                    }
                    stateAdapter.notifyDataSetChanged()
                } else {
                    showToast(jsonObject.getString("Error Description"))
                }
            }
            else if (requestCode == DISTRICT_REQUEST_CODE) {
                if (jsonObject.getString("Status") == "0") {
                    val data = jsonObject.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val doc = data.getJSONObject(i)
                        // District entries are built from the CityID and CityName fields.
                        val id = doc.optString("CityID")
                        val name = doc.optString("CityName")

                        val docPOJO = ServiceTypePojo(id, name)
                        districtList.add(docPOJO)
                    }
                    districtAdapter.notifyDataSetChanged()
                } else {
                    showToast(jsonObject.getString("Error Description"))
                }
            }
        } catch (e: Exception) {
            // A malformed reply or a missing key leaves the lists as they were, and the user is
            // told.
            e.stackTrace
            showToast(getString(R.string.server_failure))
        }
    }

    override fun onErrorHandler(err: Throwable) {
    }

    /**
     * Works on WRITE_EXTERNAL_STORAGE alone. Entries returned by findUnAskedPermissions are
     * requested and each passed to markAsAsked. Otherwise the chooser opens when fewer permissions
     * are rejected than requested, which for this single permission means none is rejected, and
     * any rejected ones are requested again.
     */
    private fun addPermissionDialogMarshMallow() {
        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val requestCode = READ_EXTERNAL_STORAGE
        permissionsToRequest = findUnAskedPermissions(permissions)
        permissionsRejected = findRejectedPermissions(permissions)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsToRequest!!.size > 0) {
                requestPermissions(permissionsToRequest!!.toTypedArray(), requestCode)
                for (perm in permissionsToRequest!!) {
                    markAsAsked(perm, getSharedPreferences())
                }
            } else {
                if (permissionsRejected!!.size < permissions.size)
                    showChooserDialog()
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
     * Shows a full-screen translucent dialog with camera, gallery and close actions. Each action
     * dismisses the dialog after starting its activity, and the results come back to
     * onActivityResult under CAMERA_REQUEST_CODE or SELECT_PHOTO.
     */
    fun showChooserDialog() {
        var imagePicker = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        imagePicker.setContentView(R.layout.custom_imageupload_dialog)
        imagePicker.setCancelable(true)
        val cameraLayout = imagePicker.findViewById<LinearLayout>(R.id.cameraLayout)
        val galleryLayout = imagePicker.findViewById<LinearLayout>(R.id.galleryLayout)
        val cancel = imagePicker.findViewById<ImageView>(R.id.cross_dialog)
        cancel.setOnClickListener { imagePicker.dismiss() }
        galleryLayout.setOnClickListener(View.OnClickListener {
            val intentImage = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intentImage, SELECT_PHOTO)
            imagePicker.dismiss()
        })
        cameraLayout.setOnClickListener(View.OnClickListener {
            startActivityForResult(Intent(this, CameraActivity::class.java), CAMERA_REQUEST_CODE)
            imagePicker.dismiss()
        })
        imagePicker.show()
    }

    /**
     * Only RESULT_OK results are handled. The camera screen returns a file path in the "key"
     * extra; the gallery returns a content URI whose file path is looked up in the MediaStore DATA
     * column. Either path is compressed to a new JPEG, and that copy is attached to the current
     * docType. Any exception on the way is shown as a toast with its text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            try {
                when {
                    requestCode == CAMERA_REQUEST_CODE -> {
                        val key = data!!.getStringExtra("key")
                        val compressImage = compressImage(key,0)
                        addInFiles(File(compressImage))
                    }
                    requestCode == SELECT_PHOTO -> {
                        val selectedImage = data!!.data
                        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                        val cursor = contentResolver.query(selectedImage!!, filePathColumn, null, null, null)
                        cursor!!.moveToFirst()
                        val imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]))
                        cursor.close()
                        val compressImage = compressImage(imagePath,1)
                        addInFiles(File(compressImage))

                    }
				}
            }
			catch (e: Exception) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Attaches the file to the first entry whose docName equals docType; if none matches, the file
     * is dropped without notice.
     */
    private fun addInFiles(f: File) {
        for (i in 0..list.size - 1) {
            if (list.get(i).docName == docType) {
                list.get(i).doc = f
                adapter.notifyDataSetChanged()
                break
            }
        }
    }

    /**
     * Returns the path of a new JPEG at most 612 wide and 816 tall, with the aspect ratio kept. It
     * reads only the bounds first, picks a target size, decodes a subsampled bitmap, draws it
     * scaled into a bitmap of the target size, applies the EXIF rotation and writes the result at
     * quality 80.
     */
    fun compressImage(imageUri: String,flag:Int): String {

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
        var imgRatio = actualWidth.toFloat() / actualHeight.toFloat()
        val maxRatio = maxWidth / maxHeight

//      width and height values are set maintaining the aspect ratio of the image

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Images proportionally taller than the target are fitted to the height, and wider
            // ones to the width. For 1000x2000 the ratio 0.5 is below 0.75, so the scale is
            // 816/2000 = 0.408, giving 408x816. For 4000x3000 the ratio 1.33 is above 0.75, so the
            // scale is 612/4000 = 0.153, giving 612x459. Images already within 612x816 keep their
            // size.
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

//      setting inSampleSize value allows to load a scaled down version of the original image

        options.inSampleSize = ImageLoadingUtils(this).calculateInSampleSize(options, actualWidth, actualHeight)

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false

        options.inDither = false
        // A 16 KB scratch buffer for the decoder to use during the full decode.
        options.inTempStorage = ByteArray(16 * 1024)

        try {
//          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()

        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }


        // The scale factors map the decoded, possibly subsampled bitmap, at the size reported in
        // options after the second decode, onto the target size. Scaling about the centre and
        // drawing the bitmap centred makes it fill the target exactly: a 4000x3000 photo decoded
        // at 1000x750 with a 612x459 target gets 0.612 on both axes.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = Canvas(scaledBitmap!!)
        canvas.setMatrix(scaleMatrix)
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, Paint(Paint.FILTER_BITMAP_FLAG))

//      check the rotation of the image and display it properly
        val exif: ExifInterface
        try {
            exif = ExifInterface(filePath)

            // ORIENTATION_UNDEFINED is returned when the tag is absent, leaving the matrix identity
            // and the image unrotated.
            val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            Log.d("EXIF", "Exif: " + orientation)
            // The rotation matrix applied through createBitmap with filtering produces a new
            // upright bitmap. For 90 or 270 degrees, width and height swap, so a 612x459 image
            // becomes 459x612.
            val matrix = Matrix()
            // These orientations mean the image must be turned 90, 180 and 270 degrees clockwise
            // for upright display.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90f)
                Log.d("EXIF", "Exif: " + orientation)
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180f)
                Log.d("EXIF", "Exif: " + orientation)
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270f)
                Log.d("EXIF", "Exif: " + orientation)
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.width, scaledBitmap.height, matrix,
                    true)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val filename = getFilename()
        try {
            // If the file cannot be opened, the error is only logged and the returned path names a
            // file that was not written.
            val out = FileOutputStream(filename)

//          write the compressed bitmap at the destination specified by filename.
            scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return filename
    }

    /**
     * Builds "<dir>/<millis>.jpg" under CameraActivity's output directory; two calls within the
     * same millisecond return the same name.
     */
    fun getFilename(): String {
        return CameraActivity.getOutputDirectory(this).absolutePath + "/" + System.currentTimeMillis() + ".jpg"
    }

}
