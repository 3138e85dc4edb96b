package com.welnovex.modmanager

/** Итог отката: сколько вернулось и что пропущено. */
class RollbackResult(val restored: Int, val skipped: List<String>)
