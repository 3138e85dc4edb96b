package com.welnovex.modmanager

/**
 * Access.status sets ready to true exactly when kind is not NONE.
 */
class AccessStatus(
    val kind: AccessKind,
    val ready: Boolean,
    /** Понятное пользователю состояние простыми словами (что делать, чтобы работало). */
    val text: String,
    /** Главное действие (то, что нужно сделать для доступа), или null, если ничего. */
    val action: Action? = null,
    /** Второй способ, если первый не подходит (например, через ADB по Wi-Fi). */
    val extra: Action? = null,
) {
    /**
     * Access.status only sets ADB_PAIR as extra.
     */
    enum class Action {
        SHIZUKU_PERMISSION, OPEN_SHIZUKU, INSTALL_SHIZUKU, STORAGE_PERMISSION, ADB_PAIR
    }
}
