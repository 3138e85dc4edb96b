/*
 * Exception subclass that carries only a message, with no cause attached.
 */
package com.welnovex.modmanager

class UpdateException(message: String) : Exception(message)
