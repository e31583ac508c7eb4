package org.openapitools.client.infrastructure

/**
 * A class representing informational responses (status code 1xx) returned by the server.
 *
 * @param statusText The status text is a human readable phrase describing the status code. The contents may vary by server.
 * @param statusCode The HTTP status code.
 * @param headers The response headers, if they exist.
 */
class Informational<out T : Any>(
    val statusText: String,
    override val statusCode: kotlin.Int = -1,
    override val headers: Map<String, List<String?>> = mapOf()
): ApiResponse<T>(
    responseType = ResponseType.Informational
)
