/*
 * Carries an HTTP status code, a parsed payload and an error flag.
 */
package com.pelmetia.gestotalsms.api

data class ApiResponse<out T>(
        val statusCode: Int,
        val data: T,
        val isError: Boolean
)
