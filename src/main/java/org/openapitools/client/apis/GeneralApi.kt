package org.openapitools.client.apis

import org.openapitools.client.models.GetClientVersion200Response

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * platform is required and sent as a query parameter. Errors return as Response values, not
 * exceptions.
 */
interface GeneralApi {
    /**
     * Retrieves the client version for the specified platform.
     *
     * @param platform 
     * @return [GetClientVersion200Response]
     */
    @GET("client/version")
    suspend fun getClientVersion(@Query("platform") platform: kotlin.String): Response<GetClientVersion200Response>


    /**
     * Retrieves the pong string.
     *
     * @return [kotlin.String]
     */
    @GET("ping")
    suspend fun getPing(): Response<kotlin.String>


}
