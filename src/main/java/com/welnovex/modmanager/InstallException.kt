/*
 * Open base exception carrying a message; LocalFolders throws it when a move fails.
 */
package com.welnovex.modmanager

open class InstallException(message: String) : Exception(message)
