/*
 * Install totals; check-only runs count distinct lowercased paths, with replaced zero.
 */
package com.welnovex.modmanager

class BuildResult(
    val mods: Int, val files: Int, val replaced: Int, val conflicts: Int,
    val checked: Boolean = false,  // только проверка состава
    val conflictList: List<Conflict> = emptyList()
)
