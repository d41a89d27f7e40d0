/*
 * Selects where a background comes from: a resource, a color or a file.
 */
package com.raltetra.bible

enum class BackgroundSource {
    RESOURCE, COLOR, FILE
}
