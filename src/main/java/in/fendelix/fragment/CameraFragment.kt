/*
 * Drives android.hardware.Camera through the fragment's lifecycle. onViewCreated wires the surface
 * callback, the shutter and the key receiver. onResume opens the camera once CAMERA is granted and
 * asks for it otherwise, and onPause releases it. The preview needs both an open camera and a
 * valid surface, so whichever of openCamera and surfaceCreated comes second starts it. A picture
 * ends the screen: the JPEG is written, its path set as the result, and the activity finished.
 */
package `in`.fendelix.fragment

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import `in`.fendelix.R
import `in`.fendelix.activity.CameraActivity
import `in`.fendelix.activity.KEY_EVENT_ACTION
import `in`.fendelix.activity.KEY_EVENT_EXTRA

import java.io.File

/**
 * The camera screen that CameraActivity shows: a preview, a shutter button, and volume-down (the
 * activity's local broadcast) also takes the picture. The JPEG goes into
 * CameraActivity.getOutputDirectory, and its path is returned as the "key" extra with RESULT_OK.
 */
class CameraFragment : Fragment(R.layout.fragment_camera), SurfaceHolder.Callback {

    private var camera: Camera? = null
    private lateinit var holder: SurfaceHolder

    private val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other key code, or a missing one read as KEYCODE_UNKNOWN, is ignored.
            if (intent.getIntExtra(KEY_EVENT_EXTRA, KeyEvent.KEYCODE_UNKNOWN) == KeyEvent.KEYCODE_VOLUME_DOWN) {
                takePhoto()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        holder = view.findViewById<SurfaceView>(R.id.view_finder).holder
        holder.addCallback(this)
        view.findViewById<View>(R.id.camera_capture_button).setOnClickListener { takePhoto() }
        // Registered per view and unregistered in onDestroyView, so a recreated view does not
        // leave two receivers behind.
        LocalBroadcastManager.getInstance(view.context).registerReceiver(volumeDownReceiver, IntentFilter(KEY_EVENT_ACTION))
    }

    override fun onResume() {
        super.onResume()
        if (requireContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            // The answer comes to onRequestPermissionsResult, which acts only on a denial; a grant
            // is picked up by the next onResume, which finds the permission held.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A cancelled request gives empty grantResults, so firstOrNull is null, which also counts
        // as a denial and closes the screen.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            requireActivity().finish()
        }
    }

    override fun onPause() {
        // Releasing and nulling here lets other apps open the camera while paused and makes
        // openCamera open it afresh on the next resume.
        camera?.release()
        camera = null
        super.onPause()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(volumeDownReceiver)
        super.onDestroyView()
    }

    private fun openCamera() {
        if (camera == null) {
            camera = Camera.open()
            startPreview()
        }
    }

    private fun startPreview() {
        val openCamera = camera ?: return
        // Before surfaceCreated the surface is not valid, so nothing starts here and
        // surfaceCreated starts the preview later.
        if (holder.surface?.isValid == true) {
            openCamera.setPreviewDisplay(holder)
            openCamera.startPreview()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Only stops the preview; the camera stays open until onPause.
        camera?.stopPreview()
    }

    private fun takePhoto() {
        // The third callback receives the JPEG bytes, and with no open camera a press does
        // nothing. The file is named by the current time in milliseconds.
        camera?.takePicture(null, null, Camera.PictureCallback { data, _ ->
            val activity = requireActivity()
            val photo = File(CameraActivity.getOutputDirectory(activity), "${System.currentTimeMillis()}.jpg")
            photo.writeBytes(data)
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("key", photo.absolutePath))
            activity.finish()
        })
    }

    companion object {
        private const val CAMERA_PERMISSION_REQUEST_CODE = 10
    }
}
