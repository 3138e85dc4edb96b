/*
 * Lists three choices: LZ4 high-compression, plain LZ4, or no compression.
 */
package com.welnovex.modmanager

enum class Compression {
    LZ4_HC,
    LZ4,
    NONE;
}
