/*
 * One mod entry in a saved build; local defaults to null.
 */
package com.welnovex.modmanager

class SavedMod(val id: Long, val title: String, val local: String? = null)
