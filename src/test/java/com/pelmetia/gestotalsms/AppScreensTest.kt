/*
 * Robolectric checks of what the drawer screens show, built on AppTest's launch, idle and view
 * helpers. Device state is set through shadows before launch, because each screen reads it when it
 * is shown: granted permissions, the battery exemption and SIM states. Navigation goes through the
 * NavigationView menu, so it exercises MainActivity's listener rather than swapping fragments
 * directly.
 */
package com.pelmetia.gestotalsms

import android.Manifest
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.pelmetia.gestotalsms.fragments.AboutFragment
import com.pelmetia.gestotalsms.fragments.HomeFragment
import com.pelmetia.gestotalsms.fragments.PermissionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppScreensTest : AppTest() {

    /**
     * performIdentifierAction invokes the item as a tap would, reaching onNavigationItemSelected.
     * idle then runs the fragment transaction, which commit only schedules.
     */
    private fun MainActivity.open(item: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    /**
     * This is the filter a row is expected to carry: the colour resource applied with SRC_ATOP.
     * The assertions compare it with the view's filter by colour and mode.
     */
    private fun tint(color: Int) = PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_ATOP)

    @Test
    fun appOpensOnHomeWithOnlyThePairButton() {
        val activity = launch()

        assertTrue(activity.screen() is HomeFragment)
        // On a fresh install nothing is paired, so pairing is the only action offered. The other
        // three buttons stay laid out but INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, activity.visibility(R.id.pair_device_btn))
        for (id in listOf(R.id.start_server_btn, R.id.stop_server_btn, R.id.unpair_device_btn)) {
            assertEquals(View.INVISIBLE, activity.visibility(id))
        }
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val activity = launch()

        activity.open(R.id.nav_permissions)
        assertTrue(activity.screen() is PermissionsFragment)
        activity.open(R.id.nav_about)
        assertTrue(activity.screen() is AboutFragment)
        activity.open(R.id.nav_home)
        assertTrue(activity.screen() is HomeFragment)
    }

    @Test
    fun permissionsShowGrantedInPrimaryAndRefusedInError() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val activity = launch()
        activity.open(R.id.nav_permissions)

        // Both rows granted above must show the check_yes drawable in the primary tint.
        for (id in listOf(R.id.about_app_smspermission_result, R.id.about_app_batterypermission_result)) {
            val row = activity.findViewById<ImageView>(id)
            assertEquals(R.drawable.check_yes, shadowOf(row.drawable).createdFromResId)
            assertEquals(tint(R.color.colorPrimary), row.colorFilter)
        }
        // Camera and notifications are not granted in this test, so only the error tint is checked
        // on them, not the drawable.
        for (id in listOf(R.id.about_app_camerapermission_result, R.id.about_app_notificationpermission_result)) {
            assertEquals(tint(R.color.colorError), activity.findViewById<ImageView>(id).colorFilter)
        }
    }

    @Test
    fun aboutShowsVersionPermissionAndBothSimStates() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Slot indices 0 and 1 are expected on the About screen's SIM 1 and SIM 2 rows.
        telephony.setSimState(0, TelephonyManager.SIM_STATE_READY)
        telephony.setSimState(1, TelephonyManager.SIM_STATE_PIN_REQUIRED)
        val activity = launch()
        activity.open(R.id.nav_about)

        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("1.0.1", text(R.id.about_app_version_result_textview))
        // SIM_STATE_READY is shown as error_sim_ready and SIM_STATE_PIN_REQUIRED as error_sim_pin.
        assertEquals(app.getString(R.string.error_sim_ready), text(R.id.about_app_sim1state_result_textview))
        assertEquals(app.getString(R.string.error_sim_pin), text(R.id.about_app_sim2state_result_textview))
        // SEND_SMS is not granted here, so the About screen's permission row carries the error
        // tint.
        assertEquals(tint(R.color.colorError), activity.findViewById<ImageView>(R.id.about_app_smspermission_result).colorFilter)
    }
}
