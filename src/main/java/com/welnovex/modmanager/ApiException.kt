/*
 * An open exception that carries a string code, an integer status and optional JSON details.
 */
package com.welnovex.modmanager

import org.json.JSONObject

/**
 * When not given, status defaults to 0 and extra to null.
 */
open class ApiException(
    val code: String,
    message: String,
    val status: Int = 0,
    val extra: JSONObject? = null
) : Exception(message)
