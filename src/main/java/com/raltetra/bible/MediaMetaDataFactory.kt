/*
 * Collects the audio media of a Book through MediaUtils, giving it the position of the part whose
 * books contain it, or 0 without a bible.
 */
package com.raltetra.bible

import dm.audiostreamer.MediaMetaData

/** Builds the media of a book's chapters. */
object MediaMetaDataFactory {
    fun forChapter(bible: Bible?, chapter: Book): ArrayList<MediaMetaData> {
        val list = ArrayList<MediaMetaData>()
        MediaUtils.buildAudioMediaList(list, chapter, chapter.number, bible, bible?.parts?.first { chapter in it.books }?.position ?: 0)
        return list
    }
}
