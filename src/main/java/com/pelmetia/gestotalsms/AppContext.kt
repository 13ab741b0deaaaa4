package com.pelmetia.gestotalsms

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelmetia.gestotalsms.server.ServerService

/**
 * The application. While it runs it listens for the service's in-process stop request (sent when
 * the server no longer knows the pairing) and stops the service as Home's stop button does.
 */
class AppContext : Application() {
    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ServerService.isRunning = false
                startService(Intent(context, ServerService::class.java).setAction(ServerService.STOP_ACTION))
            }
        }, IntentFilter("com.example.ACTION_STOP_SERVICE"))
    }
}
