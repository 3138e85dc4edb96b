/*
 * Bundles two counts, restored and saved, with two lists of strings, skipped and lost.
 */
package com.welnovex.modmanager

class DisableResult(
    val restored: Int,
    val skipped: List<String>,
    val saved: Int,
    val lost: List<String>,
)
