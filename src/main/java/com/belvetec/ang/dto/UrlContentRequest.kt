package com.belvetec.ang.dto

/** One HTTP GET: the URL, its timeout in ms, and the user agent and local proxy port to use. */
data class UrlContentRequest(
    val url: String,
    val timeout: Int = 15_000,
    val userAgent: String? = null,
    val httpPort: Int = 0,
)
