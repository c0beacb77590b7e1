package com.oblevex.justin.obscured

import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.models.installations.InstallationList
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.models.key.Key
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The cloud service's user API, called with the stored credential. Errors carry a
 * JustinErrorResponse body; 401 when the credential is no longer accepted.
 */
interface UserService {

    @GET("user/installations")
    fun installations(): Call<InstallationList>

    /**
     * 404 when the installation is gone.
     */
    @GET("user/installations/{installationId}")
    fun installation(@Path("installationId") installationId: String): Call<Installation>

    /**
     * The key's image comes Base64-encoded ([ImageDecoder]); 404 when the key is gone.
     */
    @GET("user/keys/{keyId}")
    fun getKey(@Path("keyId") keyId: String): Call<Key>

    @POST("user/installations/{installationId}/audits")
    fun sendAudits(@Path("installationId") installationId: String, @Body audits: List<Audit>): Call<Void>
}
