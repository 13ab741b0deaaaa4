package com.pelmetia.gestotalsms

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.pelmetia.gestotalsms.api.ApiClient
import com.pelmetia.gestotalsms.repositories.SettingsRepository
import com.pelmetia.gestotalsms.server.ServerService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import smsgateway.SmsGatewayStub

/**
 * The common ground of the job tests: the stand-in gateway with ApiClient pointed at it, a phone's
 * ANDROID_ID and DEVICE_NAME, MainActivity launched as from the launcher, and waits for the app's
 * background work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var gateway: SmsGatewayStub
    protected val app get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startGateway() {
        gateway = SmsGatewayStub()
        System.setProperty("gestotalsms.apiBaseUri", gateway.baseUri())
        ServerService.isRunning = false
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Telefone de teste")
    }

    @After
    fun stopAll() {
        activities.forEach { it.pause().stop().destroy() }
        gateway.stop()
    }

    protected fun launch(): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java).setup().also { activities.add(it) }.get()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    protected fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** The screen shown in main_framelayout. */
    protected fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.main_framelayout)

    /** Runs the main looper until the condition holds, as the app's background threads report back. */
    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within 10 s" }
            Thread.sleep(20)
        }
    }

    /** The user refuses the permission that the app asked for last. */
    protected fun refusePermission(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
    }

    /** A phone already paired with the gateway, as HomeFragment leaves it; returns the pairing's uuid. */
    protected fun pairedPhone(): String {
        val request = ApiClient().acceptSmsPairingRequest(gateway.addPairingRequest("SN-1"), "android-id-1", "Telefone de teste")!!
        SettingsRepository.save(SettingsRepository.load(app).apply { pairingUUID = request.smsPairing.uuid }, app)
        return request.smsPairing.uuid
    }
}
