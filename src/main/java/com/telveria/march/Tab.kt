/*
 * Names the four tabs; the update card is allowed only on HOME or SETTINGS.
 */
package com.telveria.march

enum class Tab { HOME, FIRST_AID, KNOWLEDGE, SETTINGS }
