package org.openapitools.client.infrastructure

/**
 * Base type for API responses, carrying the kind of response.
 *
 * @param responseType The type of response.
 */
abstract class ApiResponse<out T : Any>(val responseType: ResponseType) : Response {
    /**
     * The HTTP status code of the response.
     */
    abstract override val statusCode: kotlin.Int

    /**
     * The response headers returned by the server.
     */
    abstract override val headers: Map<String, List<String?>>
}
