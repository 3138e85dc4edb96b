package com.welnovex.modmanager

/**
 * The shop's public Ed25519 keys. A run against another shop (the stand-in in stubs/) gives its
 * own with -Dmodmanager.files_key / -Dmodmanager.update_key; without them these are the shop's.
 */
object Keys {
    val FILES: String = System.getProperty("modmanager.files_key") ?: "W5quo05FP7ftOppjs5ECJVNu0c/jpKlG6ZxKojOZSbM="
    val UPDATE: String = System.getProperty("modmanager.update_key") ?: "9Xx8HEqB2Q7HEBJRUDoQEKqF1evAHNZas9QPldHC3Ls="
}
