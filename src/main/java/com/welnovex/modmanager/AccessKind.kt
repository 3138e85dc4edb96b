/*
 * Lists the route status() found to reach the game folder. NONE means no route works.
 */
package com.welnovex.modmanager

enum class AccessKind { DIRECT, SHIZUKU, ADB, NONE }
