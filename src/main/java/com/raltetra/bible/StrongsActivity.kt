/*
 * Looks up a Strong's number in strongsDB and shows its lemma, transliteration, pronunciation and
 * a description whose Strong's tags become clickable links. It then lists the verses whose
 * strong_index contains the key, grouped by book. Input from the edit box, the search button, an
 * intent extra, a tapped link or a back press all goes through search. search fills the title and
 * description at once, then fills occurrences on a background thread and passes it to
 * showOccurrences, which builds BookGroup rows for ConcordanceAdapter. Tapping a row opens
 * occ_panel with the verse read through navigator, whose bible can be switched to rebuild the
 * list.
 */
package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltetra.bible.expand.BookGroup
import com.raltetra.bible.expand.ConcordanceAdapter
import com.raltetra.bible.expand.VerseInfo
import com.raltetra.bible.model.VersionDialogs
import et.tigrinya.tigrigna.bible.R
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.uiThread

class StrongsActivity : BaseActivity() {

    /**
     * Navigator used for book names and verse text on this screen; the version picker sets its
     * bible and the list is rebuilt from it.
     */
    private val navigator: BibleNavigator = BibleNavigator.copyOf(App.instance.position)
    private var numberEdit: EditText? = null
    /**
     * Maps each book id from Ari.toBook to the ari values in that book, in cursor order. The
     * background task in search clears and refills it, and showOccurrences reads it.
     */
    private val occurrences: MutableMap<Int, MutableList<Int>> = mutableMapOf()
    var descriptionView: VerseTextView? = null
        private set
    /**
     * Stack of earlier search inputs: following a link pushes the current input, and onBackPressed
     * pops the most recent one.
     */
    val history: ArrayList<String> = arrayListOf()
    /**
     * Raw input of the last accepted lookup, such as "<H430>" or "H430"; it is what gets pushed
     * onto history and put in the share and copy text.
     */
    private var currentNumber = ""
    var titleView: TextView? = null
        private set
    private var highlightListener: VerseClickSpan.SpanClickListener? = null
    private lateinit var adapter: ConcordanceAdapter
    /**
     * Set by search when the input has an H or h anywhere; it picks the H or G key prefix and the
     * value of languageIndex.
     */
    private var hebrew: Boolean = false
    /**
     * Accent color as #RRGGBB, set in search before any HTML that uses it is built.
     */
    private lateinit var hexColor: String

    override fun onBackPressed() {
        // Back first closes an open verse panel, then steps back through followed Strong's links,
        // and only leaves the activity once history is empty.
        val cardView = findViewById<View>(R.id.occ_panel)
        if(cardView.visibility == View.VISIBLE){
            findViewById<View>(R.id.occ_panel).visibility = View.GONE

        }else {
            if (history.size > 0) {
                // search does not push, so repeated back presses shrink the stack until
                // super.onBackPressed is reached.
                val number = history.removeAt(history.size -1)
                search(number)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strongs)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        history.clear()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // Called when a Strong's link span in the description is tapped; data is the link text,
        // e.g. "H430".
        highlightListener = object : VerseClickSpan.SpanClickListener {
            override fun onSpanClicked(data: String?, bookId: Int, spanType: VerseClickSpan.SpanType, spanStart: Int, spanEnd: Int) {
                data?.apply{
                    // Removing before adding keeps each input in history at most once and moves it
                    // to the top; e.g. history [a, b] with current a becomes [b, a].
                    if(history.contains(currentNumber)){
                       history.remove(currentNumber)
                    }
                    history.add(currentNumber)
                    search(data)
                }
            }
        }
        numberEdit = findViewById<EditText?>(R.id.strongs_num_et)
        numberEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                if( actionId == EditorInfo.IME_ACTION_SEARCH ){
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(numberEdit?.windowToken, 0)
                    // The typed text is wrapped in angle brackets. search only uses the first
                    // digit run and whether an H is present, so "h430" gives key H430.
                    search("<"+numberEdit?.text.toString()+">")
                    handled = true
                }
                return handled
            }
        })

        val btnSearch = findViewById<View>(R.id.searchBtn)
        numberEdit?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        btnSearch.setOnClickListener{
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(numberEdit?.windowToken, 0)
            // Same handling as the keyboard search action.
            search("<"+numberEdit?.text.toString()+">")
        }

        descriptionView = findViewById<VerseTextView>(R.id.maindescription)
        titleView = findViewById<TextView>(R.id.main_title)

        descriptionView?.setMovementMethod(LinkMovementMethod.getInstance())
        titleView?.text =""

        descriptionView?.text = ("How to search Strong's Dictionary<br>" +
                "- for Greek use <b>Gxxxx</b><br>" +
                "- for Hebrew <b>Hxxxx</b><br>" +
                "where <b><i>xxxx</b></i> indicate numeric digits").toSpanned()



        // Starts with no items; search clears it and showOccurrences fills it.
        adapter = ConcordanceAdapter(null)
        val occurranceList = findViewById<RecyclerView>(R.id.strongs_occurance_rv)
        occurranceList.layoutManager = LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false)
        val bookNameTV = findViewById<TextView>(R.id.book_and_chapter)
        val verseTV = findViewById<TextView>(R.id.occ_verse)
        val occPanel = findViewById<CardView>(R.id.occ_panel)
        val closeBtn = findViewById<Button>(R.id.close_btn)
        closeBtn.setOnClickListener(CloseButtonListener(occPanel))
        adapter.setOnVerseClickListener(object : ConcordanceAdapter.OnVerseClickListener{
            // Reads the tapped verse through navigator, so the text comes from the bible chosen
            // with changeBible, and opens occ_panel. A null verse leaves empty text with an error
            // hint.
            override fun onItemClick(sel: Any?) {
               sel?.let{
                   if(sel is VerseInfo ){
                       bookNameTV.setTextColor(App.skin.accentColor)
                       val bookName = sel.label
                       bookNameTV.text = bookName
                       val ari = sel.verseId
                       val verse = getVerseAt(
                           ari,
                           navigator,
                           navigator.bible?.isDatabaseBased == true,
                           true
                       )
                       if (verse != null) {
                           verseTV.text =  verse.verse
                       }else{
                           verseTV.text = ""
                           verseTV.hint = " Error ...."
                       }
                       occPanel.visibility =View.VISIBLE
                   }

               }

            }
        })
        val layoutParams = occurranceList.layoutParams
        layoutParams?.apply {
            height = resources.displayMetrics.heightPixels - toolbar.height
            occurranceList.layoutParams = layoutParams
        }
        occurranceList.adapter = adapter

        var changeBible = findViewById<AppCompatTextView>(R.id.changeBible)
        changeBible.text = App.instance.position.bible?.shortName

        changeBible.setOnClickListener{ _version ->
            VersionDialogs.showVersionList(this, false, App.instance.position.bible?.shortName, object : VersionDialogs.BibleSelectionListener {
                // The occurrences already loaded are reused; showOccurrences rebuilds the groups
                // so book names and later verse text come from the new bible.
                override fun onBibleSelected(bible: Bible?) {
                   navigator.bible = bible
                    navigator.rebuildMedia()
                    showOccurrences()
                    val version = navigator.bible?.metadata?.shortName
                    changeBible.text = version
                }
            })
        }


        // Opening the activity with a number extra runs a search at once.
        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.strongs_ctivity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Clears the description view's hits and drops both view references before the activity is
        // destroyed.
        descriptionView?.clearHits()
        descriptionView = null
        titleView = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        // Unlike onCreate, this path does not clear history, so back still returns to earlier
        // numbers.
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_share -> {
                // Share text is the raw input, the title text, a divider and the description text;
                // the copy action below leaves out the newline after the input.
                val share = "$currentNumber\n"+titleView?.text+" \n ----------\n "+descriptionView?.text
                share(share)
                return true
            }
            R.id.action_copy -> {
                clipboardManager.setText("$currentNumber"+titleView?.text+" \n ----------\n "+descriptionView?.text)
                val toast = Toast.makeText(this, "Copied...", Toast.LENGTH_SHORT) // in Activity
                toast.show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object Formatting {

        /**
         * Name of the intent extra read by handleIntent; callers obtain it through getExtraKey.
         */
        private var numberExtraKey: String = "strongs.number.extra"
         fun getExtraKey(): String = numberExtraKey

        /**
         * Turns a raw dictionary description into HTML. It adds a colored Description label, turns
         * "KJV Usage::" into a colored line, turns "--" into a Translation line and puts a line
         * break before each "+". Null or blank input gives null. Example: "god--Elohim" becomes
         * the label, "god", then "<br/><b>Translation: </b>Elohim".
         */
        fun formatDescription(description : String?, hexColor: String): String? {
           return  description?.let{
               if (description.isBlank()) null else {
                   val kjvUsage = "<font color='$hexColor' ><b> Description: </b></font>" +
                           description.replace("KJV Usage::", "<font color='$hexColor' ><b><br>KJV usage: </b></font> ")
                   val translation =  kjvUsage.replace("--", "<br/><b>Translation: </b>")
                   translation.replace("+", "<br>+")
               }
           }


        }

        /**
         * Builds the clickable description. It finds the <strong> tags in the raw text, formats
         * the text and converts it to spans, then marks each text found by the regex with a
         * TYPE_NOTE_STRONG VerseClickSpan that reports clicks to highlightListener. Null or blank
         * input gives null.
         */
        fun buildDescription(
            descriptionString: String?, hexColor: String,
            highlightListener: VerseClickSpan.SpanClickListener?
        ): SpannableString? {
            descriptionString?.let{
                if (descriptionString.isNullOrBlank()) return null
                else {
                    // The group takes one character plus any digits after it, so
                    // "<strong>H430</strong>" yields H430.
                    val regex = "<strong>(.\\d*)</strong>".toRegex()// to match the strong's numbers in the descpription
                    val hits = regex.findAll(descriptionString)
                    var formattedDesc = formatDescription(descriptionString, hexColor)
                    val spannedDesc = SpannableString(formattedDesc.toSpanned())
                    hits.forEach<MatchResult>{ match ->
                        // the search position carries over between the groups of one match
                        var start = 0
                        // groupValues holds the whole match first and the captured number second,
                        // and each is searched for in the spanned text in turn. Every place found
                        // from start onward gets a span, not only the spot where this tag was.
                        for (link in match.groupValues){
                            while (true) {
                                val found = spannedDesc.indexOf(link, start)
                                if (found < start) {
                                    break
                                }
                                // Advancing to one before the end of the hit (but at least one
                                // character) lets the next indexOf find overlapping occurrences;
                                // the found < start check stops the loop once indexOf returns -1.
                                start = found + maxOf(link.length - 1, 1)
                                spannedDesc.setSpan(
                                    VerseClickSpan(
                                        link,
                                        App.skin.accentColor,
                                        highlightListener,
                                        -1,
                                        VerseClickSpan.SpanType.TYPE_NOTE_STRONG,
                                        -1,
                                        -1
                                    ),
                                    found,
                                    found + link.length, // end (exclusive)
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    }

                    return spannedDesc
                }
            }
           return null

            }
    }



    /**
     * Index passed to navigator.getBook as the language: 0 when hebrew is set, 1 otherwise.
     */
    private fun languageIndex() = if (hebrew) 0 else 1

    /**
     * Builds BookGroup rows off the UI thread. Each ari becomes a VerseInfo with a book name and
     * label, and each book key becomes a group named through navigator.getBook. The list goes to
     * the adapter on the UI thread, in the map's insertion order, which is the order in which
     * books first came from the cursor.
     */
    private fun showOccurrences() {
        // An empty map clears the list without showing the progress bar.
        if (occurrences.isNullOrEmpty()) {
            adapter.setItems(null)
        } else {
            findViewById<View>(R.id.concordance_progress).visibility = View.VISIBLE
            doAsync {
                var items = arrayListOf<BookGroup>()
                var info = VerseInfo()
                for (bookId in occurrences.keys) {
                    val item = mutableListOf<VerseInfo>()
                    occurrences[bookId]?.let {
                        for (ari in it) {
                            info = VerseInfo()
                            info.loadVerse(ari)
                            info.bookName = navigator.getBookName(info.partIndex, info.bookIndex)
                            info.buildLabel()
                            item.add(info)
                        }
                    }
                    val book = navigator.getBook(
                        bookId.toTestamentBookIndex(navigator.bible),
                        languageIndex()
                    )
                    items.add(BookGroup(book?.name, item, bookId))
                }
                uiThread {
                    adapter.setItems(items)
                    findViewById<View>(R.id.concordance_progress).visibility = View.GONE
                }
            }
        }
    }

    fun handleIntent(intent: Intent?){
        intent?.let{
            // A null or empty extra is ignored; otherwise the string goes to search without angle
            // brackets added.
            val number = intent.getStringExtra(numberExtraKey)
            if(!number.isNullOrEmpty()){search(number)}
        }
    }

    @SuppressLint("SetTextI18n")
    private fun search(input: String) {
        adapter.setItems(null)
        hebrew = input.indexOf('H', ignoreCase = true) >= 0
        val regex = "(\\d+)".toRegex()// to match the strong's numbers in the string
        val number = regex.find(input)?.groupValues?.get(1)
        val key = (if (hebrew) "H" else "G") + number
        var followedByNumber = false
        Log.d("STrongs Activity", "Updating Strongs concordance for : $input")
        // followedByNumber only adds a note to the title about the Greek default.
        if(input.isStrongDigitsOnly()){
            followedByNumber = true
        }
        App.instance.strongsDB.use {
            if (number == null || number.isBlank()) {
                Log.e("STRONGS", "error num = $number")
                titleView?.text = "Invalid Request."
                descriptionView?.text = (
                    "Try an other keyword...<br>" +
                        "<b>ONLY USE STRONG'S NUMBERS TO SEARCH</b><br>"+
                        "- for Greek use <b>Gxxxx</b><br>" +
                        "- for Hebrew <b>Hxxxx</b><br>" +
                        "where <b><i>xxxx</b></i> indicate numeric digits"
                ).toSpanned()
               // This leaves only the use block; the progress bar and the occurrence lookup below
               // still run.
               return@use
            }

            // Masking drops the alpha byte so the color fits #RRGGBB; e.g. 0xFF3366CC gives
            // #3366CC.
            hexColor = "#%06X".format(0xFFFFFF and App.skin.accentColor)
            // currentNumber and the toolbar title change only after the number has passed the
            // check above.
            currentNumber = input
            supportActionBar?.setTitle(key)
            var cursor = query(

                "strongs2",
                null,
                "number='$key'", null, null, null, null
            )

            if (cursor != null) {

                // Only the first matching row is shown.
                if(cursor.moveToFirst()){
                    titleView?.text = (
                        (if(followedByNumber)"<small><b>*</b>Because your request contains only numbers without <b>H</b> or <b>G</b> prefix, we show you <b>Greek(New Testament)</b> results.</small><br><br>" else "")+
                         "<font color='$hexColor' ><b> " +
                                (if(hebrew) "Hebrew" else "Greek")+
                                ":  </font></b>" + cursor.getString(cursor.getColumnIndex("lemma")) + "<br>" +
                                "<font color='$hexColor' ><b>Transliteration:  </b></font>"+ cursor.getString(cursor.getColumnIndex("xlit")) + "" +
                                "<br/><font color='$hexColor' ><b>Pronunciation:  </b></font>" + cursor.getString(cursor.getColumnIndex("pronounce"))
                        ).toSpanned()
                    // The Strong's tags in the description become links whose clicks go to
                    // highlightListener and from there back to search.
                    descriptionView?.text = buildDescription(cursor.getString(cursor.getColumnIndex("description")), hexColor, highlightListener)
                }else{
                    titleView?.text = "No Match Found."
                    descriptionView?.text = ("Try an other keyword<br>" +
                            "- for Greek use <b>Gxxxx</b><br>" +
                            "- for Hebrew <b>Hxxxx</b><br>" +
                            "where <b><i>xxxx</b></i> indicate numeric digits").toSpanned()
                }

                cursor.close()
            }
        }

        findViewById<View>(R.id.concordance_progress).visibility = View.VISIBLE
        doAsync {
            App.instance.strongsDB.use {
                // The map is cleared inside the background task, so the previous key's entries
                // stay in it until this task runs.
                occurrences.clear()
                    val cursor = query("strongs_occ", arrayOf("ari"),
                        "strong_index like '%$key,%'", null, null, null, null)
                    if (cursor!= null) {
                        cursor.moveToFirst()
                        val ariColumn = cursor.getColumnIndex("ari")
                        while (!cursor.isAfterLast) {
                            val ari = cursor.getInt(ariColumn)
                            // Groups each ari by its book part, keeping cursor order within each
                            // book.
                            val bookId = yuku.alkitab.util.Ari.toBook(ari)
                            if (occurrences[bookId] != null) {
                                occurrences[bookId]?.add(ari)
                            } else {
                                val localRefs = mutableListOf<Int>()
                                localRefs.add(ari)
                                occurrences[bookId] = localRefs
                            }
                            cursor.moveToNext()
                        }
                        cursor.close()
                    }


            }
            // With no occurrences, the list stays as search cleared it and only the progress bar
            // is hidden.
            if (occurrences.isEmpty()){
                uiThread {
                    findViewById<View>(R.id.concordance_progress).visibility = View.GONE
                }
            }else{
               uiThread { showOccurrences() }
            }
        }
    }




}
