/*
 * Runs a foreground service that polls a server for unsent SMS messages belonging to the stored
 * pairing UUID, sends each one through SmsManager and reports the result back. onCreate prepares
 * the power manager, an IO coroutine scope and the notification channel. onStartCommand then
 * starts or stops the work. startService builds the shared notification builder, enters the
 * foreground and launches a loop that keeps running while isServiceStarted is true. Each pass
 * holds a partial wake lock, refreshes the notification when battery-optimisation exemption
 * changes, sends pending messages and waits 20 seconds. stopService and onDestroy clear the flag
 * and release resources.
 */
package com.pelmetia.gestotalsms.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelmetia.gestotalsms.AppContext
import com.pelmetia.gestotalsms.BuildConfig
import com.pelmetia.gestotalsms.MainActivity
import com.pelmetia.gestotalsms.R
import com.pelmetia.gestotalsms.api.ApiClient
import com.pelmetia.gestotalsms.models.SmsMessage
import com.pelmetia.gestotalsms.repositories.SettingsRepository
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServerService : Service() {
    /**
     * The same id is passed to startForeground and to notify, so each later update replaces the
     * service's notification instead of adding a new one.
     */
    private val SERVER_SERVICE_ID = 10000
    private val NOTIFICATION_CHANNEL_ID = "sms_server_notification_channel"
    private val NOTIFICATION_CHANNEL_NAME = "Sms-Server Service"

    private lateinit var appContext: AppContext
    private lateinit var powerManager: PowerManager
    /**
     * Holds the last exemption state seen; updateNotification compares against it so the
     * notification is rebuilt only when the state changes.
     */
    private var isIgnoringBatteryOptimizations = false
    private val apiClient = ApiClient()
    private var notificationManager: NotificationManager? = null
    /**
     * The background loop reads this flag once per pass, so clearing it ends the loop only after
     * the current pass finishes.
     */
    private var isServiceStarted = false

    private lateinit var serviceScope: CoroutineScope
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        var isRunning = false
        const val START_ACTION = "start"
        const val STOP_ACTION = "stop"
        /**
         * Assigned in startService and reused by updateNotification. updateNotification is only
         * reached from the loop that startService launches, so the builder is initialised by then.
         */
        lateinit var notificationBuilder: NotificationCompat.Builder
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        appContext = application as AppContext
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        isIgnoringBatteryOptimizations =
            powerManager.isIgnoringBatteryOptimizations(BuildConfig.APPLICATION_ID)

        // SupervisorJob keeps one failed child from cancelling the scope; the IO dispatcher suits
        // the blocking network and SMS calls made in the loop.
        serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Notification channels exist only on Android O and later; on older versions
        // notificationManager stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager!!.createNotificationChannel(notificationChannel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system may restart the service with a null intent, which starts
        // the loop again as START_ACTION does.
        when (intent?.action) {
            START_ACTION, null -> if (!isServiceStarted) startService()
            STOP_ACTION -> stopService()
            else -> {}
        }
        return START_STICKY
    }

    /**
     * The wake lock is released and the notification removed before stopSelf, which leads the
     * system to call onDestroy and cancel the coroutine scope.
     */
    private fun stopService() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        isServiceStarted = false
    }

    private fun startService() {
        Log.i("ServerService", "startService()")
        if (isServiceStarted) return
        isServiceStarted = true

        // Content text is empty when the app is exempt from battery optimisation; otherwise it
        // shows a warning string.
        val batteryStatus =
            if (isIgnoringBatteryOptimizations) "" else getString(R.string.notification_text_battery)

        notificationBuilder =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(batteryStatus)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(getColor(R.color.colorPrimary))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(
                    PendingIntent.getActivity(
                        this, 0, Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
                .setOngoing(true)
        val notification = notificationBuilder.build()

        startForeground(SERVER_SERVICE_ID, notification)
        serviceScope.launch { performBackgroundTasks() }
    }

    /**
     * A pass takes 20 seconds plus the time spent working. If the scope is cancelled during delay,
     * a CancellationException ends the loop, and the finally block still releases the lock.
     */
    private suspend fun performBackgroundTasks() {
        while (isServiceStarted) {
            acquireWakeLock()
            try {
                tryUpdateNotification()
                trySendPendingMessages()
                delay(20000)
            } finally {
                releaseWakeLock()
            }
        }
    }

    /**
     * The lock is created once and is reference counted, so each acquire needs its own release.
     * The isHeld check keeps this path to one outstanding acquire, and the 10-minute timeout frees
     * the lock if release is never reached.
     */
    private fun acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakeLockTag"
            ).apply {
                setReferenceCounted(true)
            }
        }

        if (!wakeLock!!.isHeld) {
            wakeLock!!.acquire(10 * 60 * 1000L /*10 minutes*/)
        }
    }

    /**
     * The lock is released only while held; once the timeout has expired, isHeld is false and no
     * release is attempted.
     */
    private fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("ServerService", "onDestroy()")
        cleanUpService()
    }

    private fun cleanUpService() {
        try {
            releaseWakeLock()
            stopForeground(STOP_FOREGROUND_REMOVE)

            isServiceStarted = false
            isRunning = false

            // Cancelling the scope interrupts the loop's delay and ends performBackgroundTasks.
            serviceScope.cancel() // Cancel all coroutines
        } catch (e: Exception) {
            Log.e("ServerService", "Error cleaning up: ${e.message}")
        }
    }

    private fun tryUpdateNotification() {
        try {
            updateNotification()
        } catch (e: Exception) {
            Log.d("ServerService", "Error sendPendingMessages: ${e.message}")
        }
    }

    /**
     * Example: the cached state is false and the system now reports true. The cache is updated,
     * the content text is cleared and the notification is reposted under the same id. If the state
     * is unchanged, the method returns before building anything.
     */
    private fun updateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val isIgnoringBatteryOptimizations =
                powerManager.isIgnoringBatteryOptimizations(BuildConfig.APPLICATION_ID)
            if (isIgnoringBatteryOptimizations == this.isIgnoringBatteryOptimizations) {
                return
            }
            this.isIgnoringBatteryOptimizations = isIgnoringBatteryOptimizations
            if (isIgnoringBatteryOptimizations) {
                notificationBuilder.setContentText("")
            } else {
                notificationBuilder.setContentText(getString(R.string.notification_text_battery))
            }
            val notification = notificationBuilder.build()
            notificationManager?.notify(SERVER_SERVICE_ID, notification)
        }
    }

    private fun trySendPendingMessages() {
        try {
            sendPendingMessages()
        } catch (e: Exception) {
            Log.d("ServerService", "Error sendPendingMessages: ${e.message}")
        }
    }

    private fun sendPendingMessages() {
        // Without settings or a pairing UUID, nothing is fetched and the next pass tries again.
        val settings = SettingsRepository.load(appContext) ?: return
        if (settings.pairingUUID.isNullOrEmpty()) return

        val apiResponse = apiClient.getUnsentSmsMessages(settings.pairingUUID);
        if (apiResponse.isError) {
            // On HTTP 409 a local broadcast with a stop action is sent; on any error, no messages
            // are sent in this pass.
            if (apiResponse.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                val intent = Intent("com.example.ACTION_STOP_SERVICE")
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
            return
        }

        val data = apiResponse.data
        if (data.isNullOrEmpty()) return

        val phoneUtil = PhoneNumberUtil.getInstance()
        for (sms: SmsMessage in data) {
            // The SmsManager is fetched for each message. API 31 and later uses getSystemService,
            // and older versions use getDefault.
            val smsManager: SmsManager =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    appContext.getSystemService(SmsManager::class.java)
                else SmsManager.getDefault()

            try {
                // "PT" is the default region, so a number without a leading + is read as a
                // Portuguese national number and formatted with the +351 prefix.
                val phoneNumber = phoneUtil.parse(sms.phoneNumber, "PT")
                // divideMessage splits the text into parts that each fit one SMS. No sent or
                // delivery intents are passed, so a message counts as sent once it is handed to
                // SmsManager.
                val messages = smsManager.divideMessage(sms.message)
                smsManager.sendMultipartTextMessage(
                    phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL),
                    null, messages, null, null
                )
                apiClient.markSmsMessageAsSent(sms.pairingUuid, sms.uuid)
                Log.d("TAG", "Sending message ${sms.message} to ${sms.phoneNumber}")
            } catch (e: Exception) {
                // Any exception from parsing or sending marks the message failed; a null exception
                // message is reported as the text "null".
                apiClient.markSmsMessageAsFailed(sms.pairingUuid, sms.uuid, e.message.toString())
            }
        }
    }
}
