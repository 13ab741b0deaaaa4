/*
 * Shows a read-only status screen with four rows: SMS sending, camera, notification permission and
 * whether the app is exempt from battery optimizations. Each row's icon is first tinted with the
 * error colour, then swapped for the check_yes drawable and tinted with the primary colour only if
 * its check passes. All checks run once, inside onCreateView, so the screen shows the state at the
 * moment the view was built and does not update if a permission changes while it is open. A
 * failure partway through is caught, and the view is still returned.
 */
package com.pelmetia.gestotalsms.fragments

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pelmetia.gestotalsms.AppContext
import com.pelmetia.gestotalsms.BuildConfig
import com.pelmetia.gestotalsms.R

class PermissionsFragment: Fragment() {
    private var context: Context? = null
    private var activity: FragmentActivity? = null

    private lateinit var appContext: AppContext

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.fragment_permissions, container, false)
        try {

            val smsPermissionResult = view.findViewById<ImageView>(R.id.about_app_smspermission_result)
            // The failure tint is applied first so that denied is the default state; only the
            // granted branch changes the icon and colour, and otherwise the icon from the layout
            // stays.
            smsPermissionResult.setColorFilter(
                requireContext().getColor(R.color.colorError),
                PorterDuff.Mode.SRC_ATOP
            )
            // Verifica a permissão de envio de SMS
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.SEND_SMS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                smsPermissionResult.setImageDrawable(requireContext().getDrawable(R.drawable.check_yes))
                smsPermissionResult.setColorFilter(
                    requireContext().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP
                )
            }


            // Same pattern as the SMS row: red tint first, then green with check_yes only when
            // CAMERA is granted.
            val cameraPermissionResult = view.findViewById<ImageView>(R.id.about_app_camerapermission_result)
            cameraPermissionResult.setColorFilter(
                requireContext().getColor(R.color.colorError),
                PorterDuff.Mode.SRC_ATOP
            )
            // Verifica a permissão de câmera
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                cameraPermissionResult.setImageDrawable(requireContext().getDrawable(R.drawable.check_yes))
                cameraPermissionResult.setColorFilter(
                    requireContext().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP
                )
            }

            val notificationPermissionResult = view.findViewById<ImageView>(R.id.about_app_notificationpermission_result)
            notificationPermissionResult.setColorFilter(
                requireContext().getColor(R.color.colorError),
                PorterDuff.Mode.SRC_ATOP
            )
            // Verifica a permissão de notificação (antes do Android 13 não é pedida)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionResult.setImageDrawable(requireContext().getDrawable(R.drawable.check_yes))
                notificationPermissionResult.setColorFilter(
                    requireContext().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP
                )
            }

            val batteryPermissionResult = view.findViewById<ImageView>(R.id.about_app_batterypermission_result)
            batteryPermissionResult.setColorFilter(
                requireContext().getColor(R.color.colorError),
                PorterDuff.Mode.SRC_ATOP
            )
            // Verifica a permissão de bateria
            val powerManager = requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager
            // Asks about BuildConfig.APPLICATION_ID, so the row turns green only while the system
            // lists this app's package as ignoring battery optimizations.
            val hasIgnoredOptimizations = powerManager.isIgnoringBatteryOptimizations(BuildConfig.APPLICATION_ID)

            if(hasIgnoredOptimizations) {
                batteryPermissionResult.setImageDrawable(requireContext().getDrawable(R.drawable.check_yes))
                batteryPermissionResult.setColorFilter(
                    requireContext().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        } catch (e: Exception) {
            // Any exception, such as a missing view id or the fragment not yet being attached,
            // stops the remaining checks. Rows not reached keep their layout defaults, and the
            // partly updated view is still returned below.
            e.printStackTrace()
        }

        return view
    }
}
