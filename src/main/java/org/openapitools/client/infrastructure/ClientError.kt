package org.openapitools.client.infrastructure

/**
 * A class representing unexpected errors on the client-side.
 *
 * @param message The error message, if it exists.
 * @param body The raw response body associated with the error, if it exists.
 * @param statusCode The HTTP status code, or an unknown code.
 * @param headers The response headers, if they exist.
 */
class ClientError<out T : Any>(
    val message : String? = null,
    val body: Any? = null,
    override val statusCode: kotlin.Int = -1,
    override val headers: Map<String, List<String?>> = mapOf()
) : ApiResponse<T>(
    responseType = ResponseType.ClientError
)
