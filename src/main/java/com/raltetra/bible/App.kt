package com.raltetra.bible

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Typeface
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.raltetra.bible.alert.PlanDatabase
import com.raltetra.bible.bookmark.BookmarkMigrator
import com.raltetra.bible.util.FetchRequestListener
import com.raltetra.bible.util.SkinPresets
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.NetworkType
import et.tigrinya.tigrigna.bible.R
import yuku.alkitab.util.Ari
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * The application: the bundled bibles, the reading position, the skin, the user's database and the
 * titles.
 */
class App : Application() {

    lateinit var preferences: SharedPreferences
        private set
    lateinit var database: PlanDatabase
        private set
    lateinit var position: BibleNavigator
        private set
    /** A second navigator for looking up verses away from the reading position. */
    var readingPosition: BibleNavigator? = null
        private set
    /** The reading screen, which opens verses chosen elsewhere. */
    lateinit var navigation: MainActivity
    lateinit var strongsDbFile: File
        private set
    val jsonMapper = Gson()
    /**
     * Set last in initialize, after every lateinit property above has been assigned; check it
     * before reading them.
     */
    var isInitialized = false
        private set
    private val loadedBibles = ArrayList<Bible>()
    /**
     * The same list as loadedBibles, typed read-only; it is not a copy.
     */
    val bibles: List<Bible> get() = loadedBibles
    /**
     * Sorted newest first by loadTitles; saveTitle appends without sorting again.
     */
    val titles = ArrayList<Title>()
    var titlesLoaded = false
        private set
    /**
     * When set, loadCurrentVerse returns it instead of the reading position; the verse adapter
     * sets it before opening NoteActivity.
     */
    var currentVerse: Verse? = null
    /** Titles of the books whose audio is queued, by download group id. */
    val audioGroupNameMap: MutableMap<Int, String> = ConcurrentHashMap()

    /** The audio download manager's configuration: progress notifications, and Wi-Fi only when so set. */
    fun createDownloader(): FetchConfiguration = FetchConfiguration.Builder(this)
            .setNamespace("audio")
            .setDownloadConcurrentLimit(2)
            .setProgressReportingInterval(500)
            .setNotificationManager(FetchRequestListener(this))
            .setGlobalNetworkType(if (preferences.getBoolean(wifiOnlyPrefKey, false)) NetworkType.WIFI_ONLY else NetworkType.GLOBAL_OFF)
            .build()

    /** The verse that the picture creator draws; set before it starts. */
    var selectedVerse: Verse? = null
    /** The fonts the picture creator offers. */
    val fontManager by lazy { FontManager(this) }

    override fun onCreate() {
        super.onCreate()
        // Set first, so companion members such as isInitialized and ensureInitialized work from
        // here on.
        instance = this
        initialize()
        // Runs on every start until a list has been saved, because a failed fetch leaves no
        // online.xml behind.
        if (!File(filesDir, "online.xml").exists()) downloadOnlineXml()
    }

    /**
     * Loads the bundled bibles, restores the skin and the reading position and opens the user's
     * database; the titles are loaded once, here or on a later call.
     */
    @Synchronized
    fun initialize(full: Boolean = false) {
        // The loading runs once per process; the @Synchronized lock keeps two callers from running
        // it at the same time.
        if (!isInitialized) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this)
            val skins = HashMap<String, BookItem>()
            SkinPresets.addSkins(skins, this)
            // A missing or unknown stored skin name falls back to DEFAULT_SKIN; getValue throws if
            // the presets lack that one too.
            skin = skins[preferences.getString(bookPrefKey, null)] ?: skins.getValue(DEFAULT_SKIN)
            // Bibles load before the position is restored, because the position looks its bible up
            // among them.
            loadBibles()
            // strongsDbFile must be set before installReferenceDatabase, which copies into it.
            strongsDbFile = getDatabasePath(App.referenceDbName)
            installReferenceDatabase()
            database = PlanDatabase.getInstance(this)
            BookmarkMigrator.migrateBookmarks(this)
            // An unknown stored bible falls back to the first loaded one, or null when none
            // loaded; part and book default to 0 and chapter to 1.
            position = BibleNavigator(findBible(preferences.getString(POSITION_BIBLE, null)) ?: loadedBibles.firstOrNull(),
                    preferences.getInt(POSITION_PART, 0), preferences.getInt(POSITION_BOOK, 0),
                    preferences.getInt(POSITION_CHAPTER, 1))
            // Starts at the same place as position.
            readingPosition = BibleNavigator.copyOf(position)
            isInitialized = true
        }
        if (!titlesLoaded) loadTitles()
    }

    private fun loadBibles() {
        // A null result from TextReader leaves the bible list empty; assets.open itself throws if
        // the asset is missing.
        val json = assets.open("bibles.json").use { TextReader.read(it) } ?: return
        // Gson matches JSON keys to the manifest field names, so renaming a property changes the
        // key it expects.
        for (manifest in jsonMapper.fromJson(json, Array<BibleManifest>::class.java)) {
            // Bundled bibles get version 1 and an empty language and publisher.
            val metadata = BibleMetadata(manifest.id, manifest.name, 1, manifest.shortName, manifest.format, "", "", manifest.description)
            val bible = Bible(manifest.id, manifest.format, ArrayList(), metadata, manifest.encrypted)
            bible.dirName = manifest.dirName
            bible.folder = manifest.folder
            bible.setStrongs(manifest.strongs)
            // The part index is the part's place in the manifest, and book numbers restart at 0 in
            // each part.
            manifest.parts.forEachIndexed { index, part ->
                val books = ArrayList(part.books.mapIndexed { number, book -> Book(book.name, book.shortName, book.chapterCount, number) })
                bible.parts.add(Part(part.name, part.path, books, part.codename, bible, index).apply { hasAudio = part.hasAudio })
            }
            loadedBibles.add(bible)
        }
    }

    /** Copies the bundled reference database (Strong's numbers, cross references) on first run. */
    private fun installReferenceDatabase() {
        // An existing file is never replaced, so a newer bundled database is not copied over it.
        if (strongsDbFile.exists()) return
        try {
            assets.open("databases/${App.referenceDbName}").use { input ->
                strongsDbFile.parentFile?.mkdirs()
                strongsDbFile.outputStream().use { input.copyTo(it) }
            }
        } catch (e: IOException) {
            // A failed copy is only logged; initialize goes on without the reference database.
            e.printStackTrace()
        }
    }

    /**
     * Stores the fields initialize reads back; a null bible is stored as null and later falls back
     * to the first bible.
     */
    fun savePosition() {
        preferences.edit()
                .putString(POSITION_BIBLE, position.bible?.id)
                .putInt(POSITION_PART, position.partIndex)
                .putInt(POSITION_BOOK, position.bookIndex)
                .putInt(POSITION_CHAPTER, position.chapter)
                .apply()
    }

    /** The loaded bible whose id or name is [key], ignoring case. */
    fun findBible(key: String?): Bible? =
            loadedBibles.firstOrNull { it.id.equals(key, true) || it.name.equals(key, true) }

    /**
     * Null until a font has been chosen.
     */
    val currentFontName: String? get() = preferences.getString(FONT_PREF_KEY, null)

    /** The typeface of a font family name, the default one for null or an unknown name. */
    fun getTypeface(name: String?): Typeface = Typeface.create(name, Typeface.NORMAL)

    private fun titlesDir() = File(filesDir, "titles")

    private fun loadTitles() {
        titles.clear()
        // Only .json files count; listFiles gives null when the folder does not exist yet, which
        // leaves titles empty, and a file that cannot be read is skipped.
        titlesDir().listFiles { f -> f.name.endsWith(".json") }?.forEach { file ->
            TextReader.read(file)?.let { jsonMapper.fromJson(it, Title::class.java) }?.let {
                // Each title keeps its file, so deleteTitle can remove it later.
                it.file = file
                titles.add(it)
            }
        }
        titles.sortByDescending { it.dateModified }
        // Set even when no title file exists, so an empty folder is read only once.
        titlesLoaded = true
    }

    /** Writes a title to its file, removing the file of its old name when it was renamed. */
    fun saveTitle(t: Title, oldTitle: String?, notify: Boolean) {
        val dir = titlesDir()
        dir.mkdirs()
        // Nothing is deleted when the title is unchanged; on a rename the old file goes and the
        // new one is written under the current title.
        if (oldTitle != null && oldTitle != t.title) File(dir, "$oldTitle.json").delete()
        // Stamped before writing, so the saved JSON carries the new time.
        t.dateModified = System.currentTimeMillis()
        t.file = File(dir, "${t.title}.json").apply { writeText(jsonMapper.toJson(t)) }
        // The list is not sorted again here.
        if (!titles.contains(t)) titles.add(t)
    }

    fun deleteTitle(t: Title?) {
        t ?: return
        // Removed from the list first; the file comes from t.file or, failing that, from the
        // title's name.
        titles.remove(t)
        (t.file ?: File(titlesDir(), "${t.title}.json")).delete()
    }

    /**
     * Fetches the list of online backgrounds into filesDir/online.xml off the main thread, from the
     * [ONLINE_IMAGES_URL] setting (blank: nothing is fetched). The file is written under another
     * name first, so a half-written list is never read.
     */
    fun downloadOnlineXml() {
        // A stored setting wins over the built-in address, even an empty one, and a blank address
        // turns fetching off.
        val url = preferences.getString(ONLINE_IMAGES_URL, null) ?: getString(R.string.online_images_url)
        if (url.isBlank()) return
        // Network reads cannot run on the main thread, so the fetch gets its own thread.
        Thread {
            try {
                val part = File(filesDir, "online.xml.part")
                URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(File(filesDir, "online.xml"))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * The verse handed on as current, else the first verse of the chapter at the reading position;
     * null before the app is initialized or without a bible. [load] initializes the app first.
     */
    fun loadCurrentVerse(load: Boolean = false): Verse? {
        if (load) initialize(true)
        currentVerse?.let { return it }
        // position is lateinit, so it is read only once isInitialized is true; before that the
        // result is null.
        val bible = (if (isInitialized) position.bible else null) ?: return null
        // Verse 1 of the current chapter, keyed by the absolute book index.
        return loadVerse(bible, Ari.encode(position.getAbsoluteBookIndex(bible), position.chapter, 1))
    }

    /**
     * Shapes of the bibles.json entries; only Gson creates them.
     */
    private class BibleManifest(
            val id: String, val dirName: String, val name: String, val shortName: String, val format: String,
            val encrypted: Boolean, val strongs: Boolean, val folder: String?, val description: String,
            val parts: List<PartManifest>)

    private class PartManifest(val name: String, val path: String, val codename: String, val hasAudio: Boolean, val books: List<BookManifest>)

    private class BookManifest(val name: String, val shortName: String, val chapterCount: Int)

    companion object {
        /** File name of the reference database (Strong's numbers and cross references). */
        const val referenceDbName = "bibles_db"
        /**
         * The stored value is a skin name from SkinPresets.
         */
        const val bookPrefKey = "skin"
        val showUnavailableKey = "show_unavailable"
        const val wifiOnlyPrefKey = "audio_wifi_only"
        private const val DEFAULT_SKIN = "Amber"
        const val FONT_PREF_KEY = "current_font"
        private const val POSITION_BIBLE = "position_bible"
        private const val POSITION_PART = "position_part"
        private const val POSITION_BOOK = "position_book"
        private const val POSITION_CHAPTER = "position_chapter"
        /** Setting: address of the online background list. */
        const val ONLINE_IMAGES_URL = "online_images_url"

        /**
         * Set in onCreate; reading it earlier throws.
         */
        lateinit var instance: App
            private set

        /** Text shown before the verse text; none. */
        const val adHelper = ""

        /**
         * Reads through instance, so it also throws before onCreate.
         */
        val isInitialized: Boolean get() = instance.isInitialized

        /** The current skin. */
        lateinit var skin: BookItem

        /** Preference of the bibles the compare dialog shows, their names joined by "@@". */
        const val comparingBiblesPrefKey = "comparing_bibles"
        /**
         * One shared object whose values follow the current skin at each read.
         */
        val settings = Settings()

        /** Shows the cross-reference marker after verses that have cross references. */
        var inlineNoteOn: Boolean
            get() = instance.preferences.getBoolean("inline_note_on", false)
            set(value) = instance.preferences.edit().putBoolean("inline_note_on", value).apply()

        /**
         * Use from entry points that may run before the loading has happened.
         */
        fun ensureInitialized(): App {
            instance.initialize()
            return instance
        }
    }

    /** The display settings that screens read. */
    class Settings {
        /**
         * Read from the skin each time, so a skin change shows without rebuilding Settings.
         */
        val isLightTheme: Boolean get() = skin.isLight
    }
}
