/*
 * Gathers stateless helpers for files, bible checks, formatting and audio. Other helpers copy or
 * delete files, check bible names, pad and format numbers, and drop fetch requests that share a
 * target file. buildAudioMediaList turns one book into per-chapter MediaMetaData entries. It picks
 * between the shared audioBaseUrl layout and a per-bible subFolder and audioId layout. In both,
 * each entry carries a remote mp3 url and a local file under filesDir/audioCache.
 */
package com.raltetra.bible

import android.os.Build
import com.tonyodev.fetch2.Request
import dm.audiostreamer.MediaMetaData
import et.tigrinya.tigrigna.bible.R
import java.io.File

class MediaUtils {

    companion object {

        /**
         * Evaluated once, when the companion object is first used.
         */
        val supportsLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

        /** Where chapter audio is fetched from: <audioBaseUrl><folder>/<book>/<chapter>.mp3. */
        var audioBaseUrl = "http://audio.example/a_xvbvbxvbxvncnmsnsjska/"

        /**
         * Overwrites an existing target; a missing source makes copyTo throw.
         */
        fun copyFile(source: File, target: File) {
            source.copyTo(target, true)
        }

        /**
         * Removes directories together with their contents; the Boolean result is ignored.
         */
        fun deleteFile(file: File) {
            file.deleteRecursively()
        }

        /**
         * True only for a non-null bible whose name's first character lies in the given character
         * range; an empty name gives false.
         */
        fun isAmharic(bible: Bible?) = bible != null && bible.name.isNotEmpty() && bible.name[0] in '\u1200'..'\u136E'

        /**
         * Pad int with leading zero.
         */
        fun padTwoDigits(i: Int) = if (i < 10) "0$i" else "$i"


        /**
         * Rejects exactly the three listed names; any other name passes.
         */
        fun isAllowedBible(bible: Bible): Boolean = bible.name != "አማርኛ 1954" &&
                bible.name != "መጽሓፍ ቅዱስ ብትግርኛ" &&
                bible.name != "Macaafa Qulqulluu Afaan Oromoo"


        /**
         * Keeps the first request for each file and drops later ones, in the original order. For
         * example, files A, B, A yield the requests for A and B.
         */
        fun distinctByFile(requests: List<Request>): List<Request> {
            val set = HashSet<File>()
            val newList = ArrayList<Request>()
            requests.forEach {
                if (set.add(it.file))
                    newList.add(it)
            }
            return newList
        }


        /**
         * Maps 0 to "12" and leaves every other value as is, so 13 gives "13".
         */
        fun Int.toClockHour() = when(this) {
            0 -> 12
            else -> this
        }.toString()


        /**
         * Appends one entry per chapter of the book to audioList and returns it; a null book or
         * bible returns the list untouched.
         */
        fun buildAudioMediaList(audioList: MutableList<MediaMetaData>, book: Book?, testament: Int, bible: Bible?, bookInTestament: Int, isDownloadCopy: Boolean = false): List<MediaMetaData> {
            // Neither directory nor list is touched on this early return.
            if (book == null || bible == null) {
                return audioList
            }
            val audioCacheDir = File(App.instance.filesDir, "audioCache")
            if (!audioCacheDir.exists()) {
                // Created before the per-bible folder, because mkdir makes only the last path
                // level.
                audioCacheDir.mkdir()
            }
            // The first branch is taken when isDownloadCopy is set, the format is not "ext", or
            // subFolder is blank. Otherwise the bible's own subFolder and audioId build the url.
            if (isDownloadCopy || bible == null || bible.format != "ext" || bible.subFolder.isNullOrBlank()) {

                val baseDownloadUrl = audioBaseUrl

                // The folder name joins the bible's folder with its name, or with a fixed name
                // when the folder is "am". It is then passed through Decryptor.decrypt and used
                // both in the url and as the cache directory.
                val folderName = Decryptor.decrypt(
                        "${bible!!.folder}/${when {
                            bible.folder == "am" -> "አማርኛ 1954"
                            else -> bible.name
                        }}")

                val baseDownloadUrlX = "$baseDownloadUrl$folderName/"

                val bibleDir = File(audioCacheDir, folderName)
                if (!bibleDir.exists()) {
                    bibleDir.mkdir()
                }
                // One is added to toAbsoluteBookIndex's result; for example, a result of 4 gives
                // bookInBible 5.
                val bookInBible = testament.toAbsoluteBookIndex(bookInTestament, bible) + 1
                val modeKey = "selected_mode_download_audio:${bible.name}"
                val requestKey = "book_audio_download_requested:${bible.name}_${bookInBible}"

                val bibleTitle = bible.metadata.title ?: App.instance.getString(R.string.app_name)

                // Runs for chapters 1 through chapterCount; a count of 0 adds nothing.
                for (i in 1 until book.chapterCount + 1) {

                    val meta = MediaMetaData().apply {
                        downloadModeKey = modeKey
                        downloadRequestedKey = requestKey
                        setMediaArt("android.resource://et.tigrinya.tigrigna.bible/2131231045")

                        setMediaAlbum(bibleTitle)

                        setMediaTitle("${book.name} $i")
                        setMediaId("id:$folderName${bookInBible}/$i")
                        // For bookInBible 5 and chapter 3, the url ends in "5/3.mp3" and the id is
                        // "id:" plus folderName plus "5/3".
                        setMediaUrl("$baseDownloadUrlX${bookInBible}/$i.mp3")

                        setLocalFile(File(bibleDir, "${Decryptor.decrypt("$bookInBible")}/${Decryptor.decrypt("$i")}"))

                        // Every chapter of one book shares this group id.
                        groupId = book.hashCode()
                        chapter = i
                    }
                    meta.setDownloadable(true)

                    audioList.add(meta)
                }
            } else {
                // Only this branch uses subFolder, passed through Decryptor.decryptFolder,
                // followed by the bible's audioId.
                val baseUrlXXXX = "${Decryptor.decryptFolder(bible.subFolder)}/"

                val folderName = Decryptor.decrypt("${bible.folder}/${bible.name}")

                val baseUrl1 = baseUrlXXXX + "${bible.audioId}/"

                val bibleDir = File(audioCacheDir, folderName)
                if (!bibleDir.exists()) {
                    bibleDir.mkdir()
                }
                val bookInBible = testament.toAbsoluteBookIndex(bookInTestament, bible) + 1
                val modeKey = "selected_mode_download_audio:${bible.name}"
                val requestKey = "book_audio_download_requested:${bible.name}_${bookInBible}"

                val bibleTitle = bible.metadata.title ?: App.instance.getString(R.string.app_name)

                for (i in 1 until book.chapterCount + 1) {

                    val meta = MediaMetaData().apply {
                        downloadModeKey = modeKey
                        downloadRequestedKey = requestKey
                        setMediaArt("android.resource://et.tigrinya.tigrigna.bible/2131231045")

                        setMediaAlbum(bibleTitle)

                        setMediaTitle("${book.name} $i")
                        setMediaId("id:$folderName${bookInBible}/$i")
                        setMediaUrl("$baseUrl1${bookInBible}/$i.mp3")

                        setLocalFile(File(bibleDir, "${Decryptor.decrypt("$bookInBible")}/${Decryptor.decrypt("$i")}"))

                        groupId = book.hashCode()
                        chapter = i
                    }
                    meta.setDownloadable(true)

                    audioList.add(meta)
                }
            }
            return audioList
        }


    }

}
