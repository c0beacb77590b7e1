package com.oblevex.justin.obscured

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.oblevex.justin.R
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out the cloud service's APIs ([GatewayService], [UserService]) at the address that the
 * resource value api_base_url sets. Calls of [CredentialType.USER] carry the stored credential
 * (HTTP Basic, API key and secret); when the service answers them 401, the credential is no
 * longer accepted and [KeyManager.NETWORK_AUTH_ERROR_ACTION] is broadcast so that the screens
 * log out.
 */
class ApiClient(private val storageManager: RealmDataManager) {

    /**
     * Whose credential a call carries: none (registration) or the stored user's.
     */
    enum class CredentialType {
        PUBLIC,
        USER
    }

    private val httpClient = OkHttpClient()

    private val services = ConcurrentHashMap<Pair<Class<*>, CredentialType>, Any>()

    fun getGatewayServiceFor(credentialType: CredentialType): GatewayService =
        service(GatewayService::class.java, credentialType)

    fun getGatewayService(): GatewayService = getGatewayServiceFor(CredentialType.USER)

    fun getUserService(): UserService = service(UserService::class.java, CredentialType.USER)

    /**
     * Drops the services built so far; the next ones read the address again.
     */
    fun clearCache() {
        services.clear()
    }

    private fun <T> service(api: Class<T>, credentialType: CredentialType): T =
        api.cast(services.getOrPut(Pair(api, credentialType)) {
            val client = httpClient.newBuilder()
            if (credentialType == CredentialType.USER) {
                client.addInterceptor(::authenticate)
            }
            Retrofit.Builder()
                .baseUrl(storageManager.getContext().getString(R.string.api_base_url))
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                // Enqueued calls answer on the main thread, as retrofit does on a device.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(api)
        })

    private fun authenticate(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        storageManager.loadCredentials()?.let {
            request.header("Authorization", Credentials.basic(it.apiKey, it.apiSecret))
        }
        val response = chain.proceed(request.build())
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            LocalBroadcastManager.getInstance(storageManager.getContext())
                .sendBroadcast(Intent(KeyManager.NETWORK_AUTH_ERROR_ACTION))
        }
        return response
    }
}
