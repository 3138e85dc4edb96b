/*
 * Lists the app's screens: login, main, upgrade and builds.
 */
package com.welnovex.modmanager

enum class Screen { LOGIN, MAIN, UPGRADE, BUILDS }
