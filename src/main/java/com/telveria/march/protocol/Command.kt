/*
 * Enumerates the commands that Heard.Global reports when a transcript is classified as one.
 */
package com.telveria.march.protocol

/** Universal commands. */
enum class Command {
    REPEAT,
    BACK,
    HELP,
    QUIET,
}
