// Stand-in for libadb-android's AdbPairingRequiredException: the daemon wants pairing first.
package io.github.muntashirakon.adb

class AdbPairingRequiredException(message: String) : Exception(message)
