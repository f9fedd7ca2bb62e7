/*
 * Stand-in for the camera device, which can't be had here: a Robolectric shadow of
 * android.hardware.Camera whose picture is a small real JPEG of one solid colour, made with the JDK.
 * Robolectric's own shadow hands the picture callback an empty array. Runs and tests use it through
 * src/test/resources/robolectric.properties.
 */
package camera

import android.hardware.Camera
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@Implements(Camera::class)
class JpegCameraShadow : ShadowCamera() {

    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        raw?.onPictureTaken(null, camera)
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x2E, 0x7D, 0x32); fillRect(0, 0, 64, 48); dispose() }
        val jpegBytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        jpeg?.onPictureTaken(jpegBytes, camera)
    }
}
