/*
 * Exit code, stdout and stderr of one command; stderr defaults to empty.
 */
package com.welnovex.modmanager

class ShellResult(val code: Int, val out: String, val err: String = "")
