package com.raltetra.bible

import androidx.core.content.FileProvider

/**
 * FileProvider keeps the roots it found for its first caller in a static cache; each test has
 * folders of its own, so the cache is emptied before a test that shares a file.
 */
fun clearFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
