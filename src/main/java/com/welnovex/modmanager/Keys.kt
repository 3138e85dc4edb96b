package com.welnovex.modmanager

/**
 * Both are const val, so their text is inlined at every use site.
 */
object Keys {
    const val FILES = "W5quo05FP7ftOppjs5ECJVNu0c/jpKlG6ZxKojOZSbM="
    const val UPDATE = "9Xx8HEqB2Q7HEBJRUDoQEKqF1evAHNZas9QPldHC3Ls="
}
