package com.belvetec.ang.dto

/** One HTTP GET: the URL and its timeout in ms. */
data class UrlContentRequest(
    val url: String,
    val timeout: Int,
)
