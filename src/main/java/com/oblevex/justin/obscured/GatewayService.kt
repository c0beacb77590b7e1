package com.oblevex.justin.obscured

import com.oblevex.justin.models.device.Device
import com.oblevex.justin.models.device.DevicePatch
import com.oblevex.justin.models.device.DeviceVerification
import com.oblevex.justin.models.user.Credential
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The cloud service's device gateway. A device is named by its id, the lowercase hex SHA-1 of
 * its full phone number. Errors carry a SaltoHttpError body.
 */
interface GatewayService {

    /**
     * Registers the device (public). On success the service sends an SMS with a 6-character
     * code; 412 when the phone number holds no keys.
     */
    @POST("gateway/devices")
    fun register(@Body device: Device): Call<Void>

    /**
     * Checks the SMS code (public) and hands out the user's credential; 403 for a wrong code.
     */
    @POST("gateway/devices/{deviceId}/verification")
    fun verifyDevice(@Path("deviceId") deviceId: String, @Body verification: DeviceVerification): Call<Credential>

    /**
     * Updates the fields the patch holds (with the user's credential).
     */
    @PATCH("gateway/devices/{deviceId}")
    fun patchDevice(@Path("deviceId") deviceId: String, @Body patch: DevicePatch): Call<Void>
}
