package org.openapitools.client.apis

import org.openapitools.client.models.Credentials
import org.openapitools.client.models.DeleteAccount200Response
import org.openapitools.client.models.Device
import org.openapitools.client.models.LoginAppleRequest
import org.openapitools.client.models.LoginGoogleRequest
import org.openapitools.client.models.LoginResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Every call returns Retrofit's Response, so non-2xx statuses come back as values to check rather
 * than exceptions; network failures still throw. Paths are relative to the client's base URL.
 * deleteDevice's id is URL-encoded into the path. No method sets an Authorization header, so the
 * OkHttp client must add one for the account, device and logout calls.
 */
interface AuthenticationApi {
    /**
     * Deletes the currently authenticated user's account.
     *
     * @return [DeleteAccount200Response]
     */
    @DELETE("auth/account")
    suspend fun deleteAccount(): Response<DeleteAccount200Response>


    /**
     * Deletes a user's device by device ID.
     *
     * @param deviceId 
     * @return [Boolean]
     */
    @DELETE("auth/device/{deviceId}")
    suspend fun deleteDevice(@Path("deviceId") deviceId: kotlin.String): Response<kotlin.Boolean>


    /**
     * Returns a list of authorized devices for the current user.
     *
     * @return [kotlin.collections.List<Device>]
     */
    @GET("auth/devices")
    suspend fun getAuthorizedDevices(): Response<kotlin.collections.List<Device>>


    /**
     * Logs user in using Apple.
     *
     * @param loginAppleRequest 
     * @return [LoginResponse]
     */
    @POST("auth/login/apple")
    suspend fun loginApple(@Body loginAppleRequest: LoginAppleRequest): Response<LoginResponse>


    /**
     * Logs user in with email credentials.
     *
     * @param credentials 
     * @return [LoginResponse]
     */
    @POST("auth/login/email")
    suspend fun loginEmail(@Body credentials: Credentials): Response<LoginResponse>


    /**
     * Logs user in using Google.
     *
     * @param loginGoogleRequest 
     * @return [LoginResponse]
     */
    @POST("auth/login/google")
    suspend fun loginGoogle(@Body loginGoogleRequest: LoginGoogleRequest): Response<LoginResponse>


    /**
     * Logs the currently authenticated user out.
     *
     * @return [Boolean]
     */
    @POST("auth/logout")
    suspend fun logout(): Response<kotlin.Boolean>


    /**
     * Creates a new user.
     *
     * @param credentials 
     * @return [LoginResponse]
     */
    @POST("auth/register")
    suspend fun registerUser(@Body credentials: Credentials): Response<LoginResponse>


}
