package com.pelmetia.gestotalsms.api

import android.util.Log
import com.pelmetia.gestotalsms.models.SmsMessage
import com.pelmetia.gestotalsms.models.SmsPairingRequest
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.json.JSONObject
import java.util.Date

/**
 * Each call blocks the calling thread until the response arrives, because Fuel's handler-less
 * responseString() is synchronous. Android rejects network calls on the main thread, so these
 * methods must run off it.
 */
class ApiClient {

    private val apiBaseUri = System.getProperty("gestotalsms.apiBaseUri", "https://sms-api.example/api")

    /**
     * nullSafe() lets a JSON null date decode to null instead of throwing. addLast keeps the
     * reflective Kotlin factory behind the Date adapter and Moshi's built-in adapters.
     */
    private val moshi = Moshi.Builder()
            // Support for `java.util.Date`
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            // Support Kotlin classes
            .addLast(KotlinJsonAdapterFactory())
            .build()

    /**
     * Returns null on any failed request, including a non-2xx status, which Fuel reports as a
     * Failure by default. Also returns null when the body is the JSON literal null.
     */
    fun acceptSmsPairingRequest(uuid: String, phoneID: String, phoneName: String): SmsPairingRequest? {
        // Dados para o request
        val requestData = JSONObject()
        requestData.put("uuid", uuid)
        requestData.put("phoneID", phoneID)
        requestData.put("phoneName", phoneName)

        // URL para onde será feito o request
        val requestFullUri = apiBaseUri + "/sms/pairingRequest/accept"

        // Send request
        val (_, _, result) = Fuel.post(requestFullUri)
                .jsonBody(requestData.toString())
                .responseString()

        return when (result) {
            is Result.Success -> {
                // Objeto JSON contendo a resposta
                val responseJson = result.get()

                // Deserializar resposta
                val moshiAdapter = moshi.adapter<SmsPairingRequest>(SmsPairingRequest::class.java)
                // A body that doesn't match SmsPairingRequest throws from fromJson; it is not
                // caught here.
                moshiAdapter.fromJson(responseJson)
            }
            is Result.Failure -> {
                Log.d("ApiClient", "Error: ${result.error}")
                null
            }
        }
    }

    /**
     * The result is true for any successful response, whatever its body, and false otherwise; this
     * method never returns null.
     */
    fun deleteSmsPairing(uuid: String): Boolean? {
        // Dados para o request
        val requestData = JSONObject()
        requestData.put("uuid", uuid)

        // URL para onde será feito o request
        val requestFullUri = apiBaseUri + "/sms/pairing/delete"

        // Send request
        val (_, _, result) = Fuel.post(requestFullUri)
                .jsonBody(requestData.toString())
                .responseString()

        return when (result) {
            is Result.Success -> {
                // Objeto JSON contendo a resposta
                val responseJson = result.get()

                // TODO
                true
            }
            is Result.Failure -> {
                false
            }
        }
    }

    /**
     * On success the result is the server's own sent flag for the message, not merely whether the
     * request went through.
     */
    fun markSmsMessageAsSent(pairingUuid: String, uuid: String): Boolean {
        // Dados para o request
        val requestData = JSONObject()
        requestData.put("pairingUuid", pairingUuid)
        requestData.put("uuid", uuid)

        // URL para onde será feito o request
        val requestFullUri = apiBaseUri + "/sms/message/markAsSent"

        // Send request
        val (_, _, result) = Fuel.post(requestFullUri)
                .jsonBody(requestData.toString())
                .responseString()

        return when (result) {
            is Result.Success -> {
                // Objeto JSON contendo a resposta
                val responseJson = result.get()

                // Deserializar resposta
                val moshiAdapter = moshi.adapter<SmsMessage>(SmsMessage::class.java)
                // fromJson yields null for a literal null body; that counts as not sent.
                val smsMessage = moshiAdapter.fromJson(responseJson) ?: return false
                Log.d("ApiClient", "smsMessage: ${smsMessage}")

                // Devolver estado de mensagem
                smsMessage.sent
            }
            is Result.Failure -> {
                Log.d("ApiClient", "Error: ${result.error}")
                false
            }
        }
    }

    /**
     * True only when a successful response decodes to a message. The message's fields are not
     * inspected.
     */
    fun markSmsMessageAsFailed(pairingUuid: String, uuid: String, errorMessage: String): Boolean {
        // Dados para o request
        val requestData = JSONObject()
        requestData.put("pairingUuid", pairingUuid)
        requestData.put("uuid", uuid)
        requestData.put("errorMessage", errorMessage)

        // URL para onde será feito o request
        val requestFullUri = apiBaseUri + "/sms/message/markAsFailed"

        // Send request
        val (_, _, result) = Fuel.post(requestFullUri)
                .jsonBody(requestData.toString())
                .responseString()

        return when (result) {
            is Result.Success -> {
                // Objeto JSON contendo a resposta
                val responseJson = result.get()

                // Deserializar resposta
                val moshiAdapter = moshi.adapter<SmsMessage>(SmsMessage::class.java)
                val smsMessage = moshiAdapter.fromJson(responseJson) ?: return false
                Log.d("ApiClient", "smsMessage: ${smsMessage}")

                // Operação efetuada com sucesso
                true
            }
            is Result.Failure -> {
                Log.d("ApiClient", "Error: ${result.error}")
                false
            }
        }
    }

    /**
     * Unlike the other calls, this keeps the HTTP status code so callers can act on it. The server
     * returns an array, so the adapter is built for List<SmsMessage>.
     */
    fun getUnsentSmsMessages(pairingUuid: String): ApiResponse<List<SmsMessage>?> {
        Log.d("ApiClient", "getSmsMessages")

        // Dados para o request
        val requestData = JSONObject()
        requestData.put("pairingUuid", pairingUuid)

        // URL para onde será feito o request
        val requestFullUri = apiBaseUri + "/sms/message/getUnsent"

        // Send request
        val (_, response, result) = Fuel.post(requestFullUri)
                .jsonBody(requestData.toString())
                .responseString()

        return when (result) {
            is Result.Success -> {
                // Objeto JSON contendo a resposta
                val responseJson = result.get() // É devolvida uma array de SmsMessage, não um objeto unico
                Log.d("ApiClient", "Success. Response str: ${responseJson}")

                // Deserializar resposta
                val moshiAdapter = moshi.adapter<List<SmsMessage>>(Types.newParameterizedType(List::class.java,
                        SmsMessage::class.java
                ))
                // A literal null body leaves smsMessages null even though isError is false.
                val smsMessages = moshiAdapter.fromJson(responseJson)

                ApiResponse(response.statusCode, smsMessages, false)
            }
            is Result.Failure -> {
                Log.d(
                        "ApiClient.getUnsentSmsMessages",
                        "Erro: " + response.statusCode
                )
                // On failure, data is always null and isError is true.
                ApiResponse(response.statusCode, null, true)
            }
        }
    }

}
