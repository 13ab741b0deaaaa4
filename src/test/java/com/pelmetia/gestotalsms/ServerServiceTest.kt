/*
 * Runs ServerService under Robolectric against the gateway stub. deliverStartedService imitates
 * Android: it takes the intent the app queued with startService and passes it to a single
 * ServiceController, which is created on first use and destroyed after each test. A fake ISms
 * binder, registered before each test, lets SmsManager send through Robolectric's shadow. The
 * tests check the gateway's message records, the notification under id 10000, the buttons, and the
 * static isRunning flag, which AppTest resets before each test.
 */
package com.pelmetia.gestotalsms

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.IBinder
import android.os.IInterface
import android.os.PowerManager
import android.telephony.SmsManager
import android.view.View
import com.android.internal.telephony.ISms
import com.pelmetia.gestotalsms.server.ServerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

class ServerServiceTest : AppTest() {
    private var service: ServiceController<ServerService>? = null

    /** The phone's SMS service, which Robolectric does not register: subscription 1 sends. */
    class SmsService : IInterface {
        override fun asBinder(): IBinder? = null
        fun getPreferredSmsSubscription() = 1
    }

    @Before
    fun registerSmsService() {
        // The service is registered under the "isms" name before each test, so SmsManager's lookup
        // of the SMS service finds it.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, SmsService())
    }

    @After
    fun destroyService() {
        service?.destroy()
    }

    /** Hands the service the next intent that the app started it with, as Android does. */
    private fun deliverStartedService(): ServerService {
        // This takes the intent off the queue. The !! fails the test if the app started nothing.
        val intent = shadowOf(app).nextStartedService!!
        // The controller is reused, so a later stop intent reaches the same running instance, and
        // create runs only once.
        val controller = service ?: Robolectric.buildService(ServerService::class.java, intent).create().also { service = it }
        // The intent is passed with flags 0 and start id 1.
        return controller.withIntent(intent).startCommand(0, 1).get()
    }

    /** The user of a paired phone that may send SMS opens the app and clicks start. */
    private fun clickStart(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        return launch().apply { click(R.id.start_server_btn) }
    }

    private fun postedNotification(): Notification? =
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10000)

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun startedServerSendsQueuedSmsAndReportsEach() {
        val pairingUuid = pairedPhone()
        // One number parses as national and one cannot be parsed, so both the sent and the failed
        // reports are exercised.
        val national = gateway.queueMessage(pairingUuid, "912345678", "Olá do servidor")
        val refused = gateway.queueMessage(pairingUuid, "não é um número", "Nunca sai")

        val activity = clickStart()
        val server = deliverStartedService()

        assertTrue(ServerService.isRunning)
        assertEquals(View.VISIBLE, activity.visibility(R.id.stop_server_btn))
        val notification = shadowOf(server).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Each message is reported back; the stub's getUnsent then leaves out those marked sent or
        // carrying an errorMessage.
        waitUntil { gateway.message(national)["sent"] == true && gateway.message(refused).containsKey("errorMessage") }
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        // The national number "912345678" goes out in international form, "+351 912 345 678".
        assertEquals("+351 912 345 678", sms.destinationAddress)
        assertEquals(listOf("Olá do servidor"), sms.parts)
        // The parser's error text reaches the gateway unchanged through markAsFailed, and sent
        // stays false.
        assertEquals("The string supplied did not seem to be a phone number.", gateway.message(refused)["errorMessage"])
        assertEquals(false, gateway.message(refused)["sent"])
    }

    @Test
    fun serverRestartedByTheSystemSendsAgain() {
        val message = gateway.queueMessage(pairedPhone(), "912345678", "Depois do reinício")
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The service is built and created directly, without the app having started it.
        service = Robolectric.buildService(ServerService::class.java).create()

        // A sticky service that the system killed comes back with a null intent.
        service!!.get().onStartCommand(null, 0, 1)

        waitUntil { gateway.message(message)["sent"] == true }
    }

    @Test
    fun refusedSmsPermissionStartsNoServer() {
        pairedPhone()
        val activity = launch()

        activity.click(R.id.start_server_btn)
        refusePermission(activity)

        assertEquals("Não é possível continuar", ShadowToast.getTextOfLatestToast())
        // A refused permission must leave the queue of started services empty.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(ServerService.isRunning)
    }

    @Test
    fun stopButtonStopsTheServerAndRemovesItsNotification() {
        pairedPhone()
        val activity = clickStart()
        val server = deliverStartedService()
        assertTrue(postedNotification() != null)

        activity.click(R.id.stop_server_btn)
        // The stop button's intent goes to the same controller that holds the running service.
        deliverStartedService()

        assertTrue(shadowOf(server).isStoppedBySelf)
        assertNull(postedNotification())
        assertFalse(ServerService.isRunning)
        assertEquals(View.VISIBLE, activity.visibility(R.id.start_server_btn))
        assertEquals(View.VISIBLE, activity.visibility(R.id.unpair_device_btn))
    }

    @Test
    fun pairingDroppedByTheGatewayStopsTheServer() {
        // dropPairing marks the pairing inactive, so getUnsent answers 409. The expected reaction
        // is a STOP_ACTION start, which AppContext's receiver sends.
        gateway.dropPairing(pairedPhone())
        clickStart()
        val server = deliverStartedService()

        // peek leaves the intent queued, so deliverStartedService can still hand it over.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ServerService.STOP_ACTION, shadowOf(app).peekNextStartedService().action)
        deliverStartedService()

        assertTrue(shadowOf(server).isStoppedBySelf)
        assertFalse(ServerService.isRunning)
    }

    @Test
    fun notificationFollowsTheBatteryExemption() {
        pairedPhone()
        clickStart()
        // The service is created before delivery, so deliverStartedService reuses this controller.
        service = Robolectric.buildService(ServerService::class.java).create()

        // The exemption is set after the click but before the start command reaches the service.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        deliverStartedService()

        // The first foreground notification carries notification_text_battery. The test then waits
        // until the notification posted under 10000 has empty text.
        assertEquals(app.getString(R.string.notification_text_battery), shadowOf(service!!.get()).lastForegroundNotification.text())
        waitUntil { postedNotification()?.text() == "" }
    }
}
