/*
 * Holds one image entry: a name, a remote url, whether it is downloaded, whether it is a bundled
 * resource, and its local file. Equality, hashing and the text form use those five fields, never
 * imageResId.
 */
package com.raltetra.bible

import et.tigrinya.tigrigna.bible.R
import java.io.File

class ImageData(private val name: String?, val url: String?, var isDownloaded: Boolean, val isResource: Boolean, var file: File? = null) {
    /**
     * Starts as R.drawable.header for every instance; the constructor never sets it.
     */
    var imageResId = R.drawable.header

    /**
     * Uses the non-short-circuit `and`, so all five comparisons always run.
     */
    override fun equals(other: Any?) : Boolean = when {
        this === other -> true
        other is ImageData ->
                (name == other.name) and
                (url == other.url) and
                (isDownloaded == other.isDownloaded) and
                (isResource == other.isResource) and
                (file == other.file)
        else -> false
    }

    /**
     * Mutable isDownloaded and file feed the hash, so changing them breaks lookups in hashed
     * collections.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (if (isDownloaded) 1 else 0)
        result = 31 * result + (if (isResource) 1 else 0)
        result = 31 * result + (file?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ImageData(name=$name, url=$url, downloaded=$isDownloaded, isResource=$isResource, file=$file)"
    }


}
