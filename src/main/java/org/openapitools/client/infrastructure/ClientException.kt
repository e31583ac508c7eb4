/*
 * Unchecked exception holding a message, an HTTP status code (-1 if unknown) and an optional
 * response.
 */
package org.openapitools.client.infrastructure

open class ClientException(
    message: String? = null,
    val statusCode: Int = -1,
    val response: Response? = null,
) : RuntimeException(message) {
    companion object {
        private const val serialVersionUID: Long = 123L
    }
}
