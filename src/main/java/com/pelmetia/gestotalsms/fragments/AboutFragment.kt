/*
 * Builds the About screen by inflating its layout, showing the build's version name, marking
 * whether SMS sending permission is granted, and reporting the SIM state of two slots. The
 * permission icon is tinted as an error first and switched to a check mark in the primary color
 * only when the check succeeds. SIM states are read from TelephonyManager and turned into string
 * resource IDs by getTextIdBySimState, so the displayed text stays translatable.
 */
package com.pelmetia.gestotalsms.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pelmetia.gestotalsms.AppContext
import com.pelmetia.gestotalsms.BuildConfig
import com.pelmetia.gestotalsms.R

class AboutFragment : Fragment() {

    private var activity: FragmentActivity? = null
    private var context: Context? = null
    private var appContext: AppContext? = null // Contexto global da aplicação

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val fragmentLayoutView = inflater.inflate(R.layout.fragment_about, container, false)

        // Atualizar a versão da app
        val appVersionTextView = fragmentLayoutView.findViewById<TextView>(R.id.about_app_version_result_textview)
        appVersionTextView.text = BuildConfig.VERSION_NAME

        // Verificar permissao de envio de sms
        val appSmsPermissionImageView = fragmentLayoutView.findViewById<ImageView>(R.id.about_app_smspermission_result)
        // Any exception inside this block leaves the icon in its error tint, so a failed check
        // looks the same as a denied permission.
        try {
            // Definir a cor por defeito como false
            appSmsPermissionImageView.setColorFilter(requireContext().getColor(R.color.colorError), PorterDuff.Mode.SRC_ATOP)

            val permission = Manifest.permission.SEND_SMS
            if (ActivityCompat.checkSelfPermission(
                            this.requireContext(),
                            permission
                    ) == PackageManager.PERMISSION_GRANTED
            ) {
                appSmsPermissionImageView.setImageDrawable(requireContext().getDrawable(R.drawable.check_yes))
                appSmsPermissionImageView.setColorFilter(requireContext().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            }
        }catch(e: Exception){
            // The exception is logged and swallowed so the rest of the screen is still built and
            // returned.
            e.printStackTrace()
        }

        // Verificar estado do cartao SIM
        var sim1State = TelephonyManager.SIM_STATE_ABSENT
        // Both slots default to absent, so slot two reads absent below API 26 or whenever the
        // lookup throws.
        var sim2State = TelephonyManager.SIM_STATE_ABSENT
        try{
            val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // This reads the default SIM's state. On API 26 and above it is overwritten by
            // per-slot queries for slot indexes 0 and 1.
            sim1State = telephonyManager.simState

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                sim1State = telephonyManager.getSimState(0)
                sim2State = telephonyManager.getSimState(1)
            }
        }catch(e:Exception){
            // Any state already read before the failure is kept. Slots not yet read stay at their
            // absent default.
            e.printStackTrace()
        }

        // Apresentar estado do cartao SIM
        val sim1StateTextView = fragmentLayoutView.findViewById<TextView>(R.id.about_app_sim1state_result_textview)
        val sim1StateResId = getTextIdBySimState(sim1State)
        // A result of 0 means no mapping, so the TextView keeps whatever text the layout gives it.
        if(sim1StateResId != 0) sim1StateTextView.setText(sim1StateResId)
        val sim2StateTextView = fragmentLayoutView.findViewById<TextView>(R.id.about_app_sim2state_result_textview)
        val sim2StateResId = getTextIdBySimState(sim2State)
        if(sim2StateResId != 0) sim2StateTextView.setText(sim2StateResId)

        // Return the fragment layout view
        return  fragmentLayoutView
    }

    // Devolve o ID do texto correspondente ao estado do SIM, isto porque o texto exibido na IU já pode estar traduzido
    private fun getTextIdBySimState(simState: Int): Int{
        // Zero is the "no mapping" sentinel that both callers test for. A state not listed, such
        // as SIM_STATE_UNKNOWN, matches no branch because the when has no else, so it returns 0.
        var textResId = 0
        when(simState) {
            TelephonyManager.SIM_STATE_ABSENT -> textResId = R.string.error_sim_absent
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> textResId = R.string.error_sim_pin
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> textResId = R.string.error_sim_puk
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> textResId = R.string.error_sim_network_pin
            TelephonyManager.SIM_STATE_READY -> textResId = R.string.error_sim_ready
            TelephonyManager.SIM_STATE_NOT_READY -> textResId = R.string.error_sim_not_ready
            TelephonyManager.SIM_STATE_PERM_DISABLED -> textResId = R.string.error_sim_disabled
            TelephonyManager.SIM_STATE_CARD_IO_ERROR -> textResId = R.string.error_sim_card_error
            TelephonyManager.SIM_STATE_CARD_RESTRICTED -> textResId = R.string.error_sim_restricted
        }
        // Each listed state maps to exactly one string, for example SIM_STATE_READY gives
        // R.string.error_sim_ready.
        return textResId
    }
}
