/*
 * ApiException with the fixed code "unauthorized" and status 401.
 */
package com.welnovex.modmanager

class Unauthorized(message: String) : ApiException("unauthorized", message, 401)
