/*
 * Opens the camera when the view is created. The preview runs only while the surface exists, and
 * each preview frame goes through ZXing's QR reader using the preview size captured at open time.
 * Frames without a code are dropped. The first decoded frame releases the camera before the result
 * is posted, so no later frame is read. onDestroyView releases again, and because releaseCamera
 * nulls the field, a second release does nothing.
 */
package com.pelmetia.gestotalsms.fragments

import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelmetia.gestotalsms.R

/**
 * Shows the camera preview and reads each preview frame as a QR code. The first code found is
 * handed back under "requestKey"/"bundleKey" and the screen closes.
 */
@Suppress("DEPRECATION")
class CameraFragment : Fragment(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private lateinit var previewSize: Camera.Size
    private val qrCodeReader = QRCodeReader()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_camera, container, false)
        view.findViewById<SurfaceView>(R.id.view_finder).holder.addCallback(this)
        // The camera is opened before the surface exists, so surfaceCreated finds it ready to
        // attach.
        camera = Camera.open().apply {
            // onPreviewFrame reads every frame with this size, so it has to match the preview's
            // real dimensions.
            previewSize = parameters.previewSize
            setPreviewCallback(this@CameraFragment)
        }
        return view
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val width = previewSize.width
        val height = previewSize.height
        // Only the luminance plane at the start of the frame is read, over the whole width×height
        // area from offset 0,0 and not mirrored. For a 640×480 preview that is the first 307,200
        // bytes.
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        // A ReaderException means this frame held no readable QR code. The method returns and
        // waits for the next frame.
        val code = try {
            qrCodeReader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        Log.d("CameraFragment", "QR code read")
        // Releasing first clears the preview callback, so no later frame can post a second result.
        // The onDestroyView that follows the pop then finds the camera null.
        releaseCamera()
        setFragmentResult("requestKey", bundleOf("bundleKey" to code))
        parentFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        releaseCamera()
        super.onDestroyView()
    }

    private fun releaseCamera() {
        camera?.apply {
            // Clearing the callback before stopping and releasing keeps frames from reaching
            // onPreviewFrame on a released camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }
}
