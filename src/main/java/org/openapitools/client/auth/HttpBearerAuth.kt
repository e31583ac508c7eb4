/*
 * OkHttp interceptor that puts the bearer token into an Authorization header on outgoing requests,
 * prefixed by the schema when one is set.
 */
package org.openapitools.client.auth

import java.io.IOException
import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HttpBearerAuth(private var schema: String = "", var bearerToken: String = "") : Interceptor {

    @Throws(IOException::class, CloneNotSupportedException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        // A header already present on the request is left alone, and a blank token lets the
        // request pass through unchanged.
        if (request.header("Authorization") == null && ! bearerToken.isNullOrBlank()) {
            return chain.proceed(request.newBuilder().addHeader("Authorization", headerValue()).build())
        }
        return chain.proceed(request)
    }

    private fun headerValue(): String {
        return if (!schema.isNullOrBlank()) {
            "${upperCaseBearer()} $bearerToken"
        } else {
            bearerToken
        }
    }

    private fun upperCaseBearer(): String {
        // Any casing of "bearer" is normalised, so "BEARER" with token abc gives "Bearer abc";
        // other schemas are kept as given.
        return when (schema.lowercase(Locale.ROOT)) {
            "bearer" -> "Bearer"
            else -> schema
        }
    }
}
