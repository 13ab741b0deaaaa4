/*
 * Drives the home screen that pairs this device and starts or stops the SMS server service. Button
 * visibility comes from two pieces of state: the pairing UUID saved through SettingsRepository and
 * the static ServerService.isRunning flag. refreshButtons re-reads both after each action and once
 * a second from a background thread. Pairing goes through the camera: a scanned code comes back as
 * a fragment result, and pairDevice sends it to the API in a coroutine and saves the returned
 * UUID. Starting the server or the camera first asks for its permission, and
 * onRequestPermissionsResult resumes the action once it is granted.
 */
package com.pelmetia.gestotalsms.fragments

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.setFragmentResultListener
import com.pelmetia.gestotalsms.AppContext
import com.pelmetia.gestotalsms.R
import com.pelmetia.gestotalsms.api.ApiClient
import com.pelmetia.gestotalsms.repositories.SettingsRepository
import com.pelmetia.gestotalsms.server.ServerService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Request codes passed to requestPermissions; onRequestPermissionsResult matches on them to know
 * which action to resume.
 */
const val PERMISSION_REQUEST_CAMERA = 0;
const val SMS_PERMISSION_REQUEST = 100;

class HomeFragment : Fragment() {
    /**
     * One client per fragment instance, used by both the pairing and unpairing coroutines.
     */
    private val apiClient = ApiClient();
    private lateinit var context: Context;
    private lateinit var activity: FragmentActivity
    private lateinit var appContext: AppContext
    private lateinit var startServerBtn: Button;
    private lateinit var stopServerBtn: Button;
    private lateinit var pairDeviceBtn: Button;
    private lateinit var unpairDeviceBtn: Button;
    private lateinit var pairCodeEdit: EditText;
    private lateinit var pairCodeBtn: Button;
    /**
     * Kept only so onDestroyView can interrupt the refresh loop started in onCreateView.
     */
    private var refreshThread: Thread? = null;
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // Cached here because the click handlers, coroutines and refreshButtons all use these
        // fields after onCreateView returns.
        context = requireContext();
        activity = requireActivity();
        appContext = activity.application as AppContext
        startServerBtn = view.findViewById(R.id.start_server_btn)
        stopServerBtn = view.findViewById(R.id.stop_server_btn)
        pairDeviceBtn = view.findViewById(R.id.pair_device_btn)
        unpairDeviceBtn = view.findViewById(R.id.unpair_device_btn);
        pairCodeBtn = view.findViewById(R.id.pair_code_btn);
        pairCodeEdit = view.findViewById(R.id.pair_code_edit);

        // Runs once before any listener is attached, so the first frame already matches the saved
        // pairing and the server flag.
        refreshButtons();

        startServerBtn.setOnClickListener{
            // Without SEND_SMS the server is not started here; onRequestPermissionsResult calls
            // startServer if the user grants it.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Do not have permissions, request them now
                requestPermissions(arrayOf(Manifest.permission.SEND_SMS), SMS_PERMISSION_REQUEST);
            }
            else{
                startServer();
            }
        }
        stopServerBtn.setOnClickListener{
            val serverIntent = Intent(context, ServerService::class.java)
            serverIntent.action = ServerService.STOP_ACTION
            // The flag is cleared before the stop intent is sent, so the refreshButtons call just
            // after already shows the start button.
            ServerService.isRunning = false
            context.startService(serverIntent)
            refreshButtons();
        }

        pairDeviceBtn.setOnClickListener{
            Log.d("HomeFragment", "Pair device clicked")
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Do not have permissions, request them now
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA);
            }
            else{
                //Pairing UUID
                startPairDevice()
            }
        }
        unpairDeviceBtn.setOnClickListener{
            unpairDevice();
        }
        pairCodeBtn.setOnClickListener{
            pairDevice(pairCodeEdit.text.toString());
        }

        // A scanned code arrives under "requestKey" with its value in "bundleKey"; a null or empty
        // value is ignored and nothing is sent.
        setFragmentResultListener("requestKey") { _, bundle ->
            val result = bundle.getString("bundleKey")
            if(!result.isNullOrEmpty()){
                Log.d("HomeFragment", "QRCode found: $result")
                pairDevice(result)
            }
        }

        // Refreshes the buttons periodically until onDestroyView interrupts it or the fragment is
        // no longer attached
        val t = Thread {
            try {
                while(true) {
                    // runs every 1000 milliseconds (1 second)
                    Thread.sleep(1000)
                    // Once the view is destroyed, the interrupt makes sleep throw; once the
                    // fragment is detached, requireActivity throws. Either way the catch below
                    // ends the loop.
                    requireActivity().runOnUiThread {
                        refreshButtons();
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        t.start()
        refreshThread = t

        return view;
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The interrupt makes the refresh thread's sleep throw, which ends its loop.
        refreshThread?.interrupt()
    }


    private fun unpairDevice(){
        // If no settings are saved, the method returns before any dialog is shown or request is
        // made.
        var settings = SettingsRepository.load(context) ?: return;


        // The dialog is indeterminate and is dismissed at the end of the coroutine, whichever
        // branch runs.
        val pd = ProgressDialog.show(context, "A desemparelhar o dispositivo", "Por favor aguarde ...",true);

        GlobalScope.launch {
            val resp = apiClient.deleteSmsPairing(settings.pairingUUID);
            // Comparing with true means any other result, including null if the client can return
            // it, takes the error branch and leaves the saved UUID unchanged.
            if(resp == true){
                // An empty UUID is what refreshButtons reads as "not paired", so saving it
                // switches the screen back to the pairing controls.
                settings.pairingUUID = "";
                SettingsRepository.save(settings, context);
                activity.runOnUiThread {
                    refreshButtons();
                    Toast.makeText(context, "Dispositivo desemparelhado", Toast.LENGTH_SHORT).show();
                }
            }
            else{
                activity.runOnUiThread {
                    Toast.makeText(context, "Ocorreu um erro ao desemparelhar o dispositivo", Toast.LENGTH_SHORT).show();
                }
            }

            pd.dismiss();
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each branch checks only the first result, because each request asks for exactly one
        // permission.
        when (requestCode) {
            PERMISSION_REQUEST_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startPairDevice();
                } else {
                    Toast.makeText(context, "Não é possível continuar", Toast.LENGTH_LONG).show();
                }
                return
            }

            SMS_PERMISSION_REQUEST -> {
                if(grantResults.isNotEmpty() && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED ){
                    startServer();
                }
                else{
                    Toast.makeText(context, "Não é possível continuar", Toast.LENGTH_LONG).show();
                }
                return
            }

        }
    }

    /**
     * Sets the flag before sending the start intent, mirroring the stop handler, so refreshButtons
     * shows the stop button straight away.
     */
    private fun startServer(){
        val serverIntent = Intent(context, ServerService::class.java)
        serverIntent.action = ServerService.START_ACTION
        ServerService.isRunning = true
        context.startService(serverIntent)
        refreshButtons();
    }

    /**
     * The camera screen replaces this one inside main_framelayout and goes on the back stack, so
     * going back returns here.
     */
    private fun startPairDevice(){
        val fragment = CameraFragment();
        parentFragmentManager
                .beginTransaction()
                .replace(R.id.main_framelayout, fragment)
                .addToBackStack("fragBack")
                .commit()
    }


    private fun pairDevice(pairingUID: String){
        // The ANDROID_ID and the global device name are sent with the pairing code so the server
        // can identify this phone.
        var deviceID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        var deviceName = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)

        val pd = ProgressDialog.show(context, "A emparelhar o dispositivo", "Por favor aguarde ...",true)
        GlobalScope.launch {
            val resp = apiClient.acceptSmsPairingRequest(pairingUID, deviceID, deviceName);
            // A null response is treated as failure: the error toast is shown and the settings are
            // left unchanged.
            if(resp != null ){
                val pairing = resp.smsPairing;
                Log.d("HomeFragment", "pairing: $pairing")
                var settings = SettingsRepository.load(context)
                // If no settings are saved, the returned UUID is dropped without a toast, and the
                // dialog is still dismissed at the end.
                if (settings != null) {
                    settings.pairingUUID = pairing.uuid;
                    SettingsRepository.save(settings, context);
                    pd.dismiss();

                    activity.runOnUiThread {
                        refreshButtons();
                        Toast.makeText(context, "Dispositivo emparelhado com sucesso", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                activity.runOnUiThread {
                    Toast.makeText(context, "Ocorreu um erro ao emparelhar o dispositivo", Toast.LENGTH_SHORT).show();
                }
            }
            pd.dismiss();
        }
    }

    private fun refreshButtons(){
        // Assumes settings were saved earlier; a null load makes the !! throw.
        var settings = SettingsRepository.load(context)!!;
        var paired =  settings.pairingUUID.isNotEmpty();
        val isRunning = ServerService.isRunning

        // For example, paired and not running shows the unpair and start buttons; paired and
        // running shows only stop; unpaired shows only the pair-device controls.
        if(paired){
            pairDeviceBtn.visibility = View.INVISIBLE;
            pairCodeBtn.visibility = View.INVISIBLE;
            pairCodeEdit.visibility = View.INVISIBLE;
            if(isRunning){
                unpairDeviceBtn.visibility = View.INVISIBLE;
                stopServerBtn.visibility = View.VISIBLE;
                startServerBtn.visibility = View.INVISIBLE;
            }
            else{
                unpairDeviceBtn.visibility = View.VISIBLE;
                stopServerBtn.visibility = View.INVISIBLE;
                startServerBtn.visibility = View.VISIBLE;
            }
        }
        else {
            unpairDeviceBtn.visibility = View.INVISIBLE;
            startServerBtn.visibility = View.INVISIBLE;
            stopServerBtn.visibility = View.INVISIBLE;
            pairDeviceBtn.visibility = View.VISIBLE;
            pairCodeBtn.visibility = View.VISIBLE;
            pairCodeEdit.visibility = View.VISIBLE;
        }

        // These two lines run after both branches, so the code field and its button always end up
        // hidden, whichever branch set them first.
        pairCodeBtn.visibility = View.INVISIBLE;
        pairCodeEdit.visibility = View.INVISIBLE;
    }

}
