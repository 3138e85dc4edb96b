/*
 * Holds a mod name, a sha string and a reassignable, nullable prev.
 */
package com.welnovex.modmanager

class Layer(val mod: String, var prev: String?, val sha: String)
