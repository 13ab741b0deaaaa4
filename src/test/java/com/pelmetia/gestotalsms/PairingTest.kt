/*
 * Exercises Home's pairing and unpairing against the in-memory gateway. scan drives the real
 * CameraFragment with a synthetic preview frame. The gateway's stored records show what the app
 * sent, and SettingsRepository shows what the app saved. The gateway calls finish on background
 * threads, so each assertion that follows a click first waits with waitUntil.
 */
package com.pelmetia.gestotalsms

import android.Manifest
import android.hardware.Camera
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelmetia.gestotalsms.fragments.CameraFragment
import com.pelmetia.gestotalsms.fragments.HomeFragment
import com.pelmetia.gestotalsms.repositories.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
class PairingTest : AppTest() {

    /** Clicks pair and holds a QR code with that text before the camera, as one preview frame. */
    private fun MainActivity.scan(text: String) {
        click(R.id.pair_device_btn)
        val cameraFragment = screen() as CameraFragment
        // The field is private, so reflection reads the very camera opened in onCreateView whose
        // preview callback is the fragment.
        val camera = CameraFragment::class.java.getDeclaredField("camera").apply { isAccessible = true }
                .get(cameraFragment) as Camera
        val size = camera.parameters.previewSize
        // The code is encoded at preview size, so each matrix cell maps to exactly one luminance
        // byte.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // An NV21 frame: the luminance plane first, then the colour plane.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 0x80.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Rows are laid out one after another (y×width+x), matching the crop at offset 0,0
            // that CameraFragment reads. Dark modules become 0 and light ones 0xFF.
            frame[y * size.width + x] = if (code[x, y]) 0 else 0xFF.toByte()
        }
        // The frame is handed straight to onPreviewFrame. idle then runs the result listener and
        // the back-stack pop.
        shadowOf(camera).invokePreviewCallback(frame)
        idle()
        // Release here proves a decode: without one, no pop happens and the camera stays open.
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun scanningAPairingRequestPairsThePhone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val requestUuid = gateway.addPairingRequest("SN-1")
        val activity = launch()

        activity.scan(requestUuid)
        // The accept call runs off the main thread, and the start button appears only once it has
        // succeeded.
        waitUntil { activity.visibility(R.id.start_server_btn) == View.VISIBLE }

        // On accept, the gateway stub stores the new pairing inside the request, so its uuid can
        // be compared with the one the app saved.
        val pairing = gateway.pairingRequest(requestUuid)["smsPairing"] as Map<*, *>
        assertEquals(pairing["uuid"], SettingsRepository.load(app).pairingUUID)
        assertEquals("android-id-1", pairing["phoneID"])
        assertEquals("Telefone de teste", pairing["phoneName"])
        assertTrue(activity.screen() is HomeFragment)
        assertEquals(View.VISIBLE, activity.visibility(R.id.unpair_device_btn))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.pair_device_btn))
    }

    @Test
    fun refusedCameraStaysOnHome() {
        val activity = launch()

        activity.click(R.id.pair_device_btn)
        refusePermission(activity)

        assertEquals("Não é possível continuar", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.screen() is HomeFragment)
    }

    @Test
    fun codeTheGatewayDoesNotHoldSavesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch()

        // No pairing request with this code was added to the gateway, so its accept call answers
        // 404.
        activity.scan("00000000-0000-0000-0000-000000000000")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        // The pairing failure is reported as a toast, and the app stays unpaired with the pair
        // button still offered.
        assertEquals("Ocorreu um erro ao emparelhar o dispositivo", ShadowToast.getTextOfLatestToast())
        assertEquals("", SettingsRepository.load(app).pairingUUID)
        assertEquals(View.VISIBLE, activity.visibility(R.id.pair_device_btn))
    }

    @Test
    fun backFromTheCameraLeavesOneRefreshThread() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The snapshot is taken before launch, so only threads started by the app afterwards are
        // counted.
        val before = Thread.getAllStackTraces().keys
        val activity = launch()

        // Three rounds of opening the camera and pressing Back each bring Home back.
        repeat(3) {
            activity.click(R.id.pair_device_btn)
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }

        assertTrue(activity.screen() is HomeFragment)
        // This counts new threads that have a frame from HomeFragment or its nested classes.
        // Exactly one must remain, so repeated returns to Home must not leave extra refresh
        // threads running; the wait lets older ones end.
        waitUntil {
            Thread.getAllStackTraces().filter { (thread, stack) ->
                thread !in before && stack.any { it.className.startsWith(HomeFragment::class.java.name) }
            }.size == 1
        }
    }

    @Test
    fun unpairRemovesThePairingAtTheGateway() {
        // pairedPhone accepts a request through ApiClient and saves the uuid, so Home opens
        // already paired.
        val pairingUuid = pairedPhone()
        val activity = launch()

        activity.click(R.id.unpair_device_btn)
        waitUntil { SettingsRepository.load(app).pairingUUID.isEmpty() }

        // The stub's pairing/delete removes the record entirely.
        assertNull(gateway.pairing(pairingUuid))
        waitUntil { activity.visibility(R.id.pair_device_btn) == View.VISIBLE }
        assertEquals(View.INVISIBLE, activity.visibility(R.id.unpair_device_btn))
    }

    @Test
    fun unpairWithTheGatewayDownKeepsThePairing() {
        val pairingUuid = pairedPhone()
        // With the gateway stopped before launch, the delete call cannot connect, and the local
        // pairing must survive.
        gateway.stop()
        val activity = launch()

        activity.click(R.id.unpair_device_btn)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Ocorreu um erro ao desemparelhar o dispositivo", ShadowToast.getTextOfLatestToast())
        assertEquals(pairingUuid, SettingsRepository.load(app).pairingUUID)
        assertEquals(View.VISIBLE, activity.visibility(R.id.unpair_device_btn))
    }
}
