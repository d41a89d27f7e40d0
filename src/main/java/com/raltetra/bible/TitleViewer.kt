/*
 * Shows the verses saved under one title and lets the user edit that list. The title comes either
 * by index from App.instance.titles or from a JSON file at the intent's data path. Its verses feed
 * a VerseAdapter. Selection changes call updateButtons, which shows or hides four floating buttons
 * by how many verses are selected. The buttons delete verses, select or clear all, open a note
 * editor, or jump to a verse in MainActivity. Deleting, renaming, the save menu item and an OK
 * return from the note editor each persist the title through App.instance.saveTitle.
 */
package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.GsonBuilder
import et.tigrinya.tigrigna.bible.R
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import java.io.File
import java.util.ConcurrentModificationException

class TitleViewer : com.raltetra.bible.BaseActivity() {
  private var toolbar: Toolbar? = null

  private var notesRecycler: RecyclerView? = null
  private var adapter: VerseAdapter? = null
  private var fab: FloatingActionButton? = null
  private var selectAllFab: FloatingActionButton? = null
  private var openFab: FloatingActionButton? = null
  private var noteFab: FloatingActionButton? = null

  private var currentTitle: Title? = null
  /**
   * Used to launch the note editor and matched again in onActivityResult, so other results are
   * ignored.
   */
  private val requestCode = 837

  companion object {
    /**
     * Callers put an Int index into App.instance.titles under this key, and loadTitleFromIntent
     * reads it back with getIntExtra.
     */
    fun getTitleExtraKey(): String {
      return titleExtraKey
    }

    private val titleExtraKey = "title.viewer.title"
  }


  /**
   * The note editor is started with NoteActivity.extraNoSave set to true, and the title is saved
   * here instead, only on RESULT_OK for this activity's own request code.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (resultCode == RESULT_OK && this.requestCode == requestCode) {
      adapter?.notifyDataSetChanged()
      currentTitle?.let { title -> App.instance.saveTitle(title, null, true) }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate and setContentView so the layout inflates with it.
    // Any skin other than "Night" keeps the default theme.
    val theme = App.skin.name
    when {
      theme == "Night" -> setTheme(R.style.Fyn_AppThemeDark)
    }

    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_note_viewe)
    toolbar = findViewById<Toolbar>(R.id.toolbar)

    setSupportActionBar(toolbar)

    // The adapter is still null at this point, so this call only sets currentTitle and the toolbar
    // title. The second call further down fills the list.
    loadTitleFromIntent(intent)

    notesRecycler = findViewById<RecyclerView>(R.id.notesRecycler)
    notesRecycler?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    adapter = VerseAdapter(this, null)
    adapter?.notesEnabled = false
    notesRecycler?.adapter = adapter

    noteFab = findViewById<FloatingActionButton>(R.id.noteFab)
    // Nothing starts without a selection. Otherwise the first selected verse becomes
    // App.instance.currentVerse before the editor launches.
    noteFab?.setOnClickListener {
      val intent = Intent(this, NoteActivity::class.java).putExtra(NoteActivity.extraNoSave, true)
      adapter?.firstSelectedVerse?.let { it1 ->
        App.instance.currentVerse = it1

        startActivityForResult(intent, requestCode)
      }
    }

    fab = findViewById<FloatingActionButton>(R.id.fab)
    fab?.setOnClickListener { deleteSelectedVerses() }

    selectAllFab = findViewById<FloatingActionButton>(R.id.fabSelectAll)
    selectAllFab?.setOnClickListener {
      // Toggles by comparing entries in the selection map with the item count. With 3 of 5
      // selected, all positions 0 to 4 are set true. With 5 of 5, the selection is cleared.
      if (adapter?.selected!!.size() < adapter!!.itemCount) {
        run {
          var i = 0
          val j = adapter!!.itemCount
          while (i < j) {
            adapter?.selected?.put(i, true)
            i++
          }
        }
      } else
        adapter?.selected?.clear()
      // The selection map is changed directly here, so the buttons are refreshed by hand.
      updateButtons()

      adapter?.notifyDataSetChanged()
    }

    openFab = findViewById<FloatingActionButton>(R.id.open)
    openFab?.setOnClickListener {
      adapter?.firstSelectedVerse?.let { it1 ->
        ensureSetup()
        val app = App.instance
        val bible = app.findBible(it1.bibleName)
        if (bible != null) {
          val pos = app.position
          // pendingAction runs only when the verse's bible differs from the current one. Staying
          // in the same bible just moves the position.
          if (pos.bible?.name != bible.name) {
            pos.bible = bible
            pos.pendingAction?.invoke()
          }
        }
        app.position.setPosition(it1.partIndex, it1.bookIndex, it1.chapter)

        val intent = com.raltetra.bible.MainActivity.newIntent(this@TitleViewer)
        val verseNum = it1.verseNum
        // A missing verse number is derived from the verse text and stored back on the verse
        // object. That change is not saved here.
        if (verseNum.isNullOrEmpty())
          it1.verseNum = DpUtils.getVerseNumber(it1.verse)

        intent.putExtra(MainActivity.VERSE_NUM_EXTRA, it1.verseNum)
        startActivity(intent)
      }
    }

    loadTitleFromIntent(intent)
    adapter?.addCallback { updateButtons() }

    updateButtons()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {

    val inflater = menuInflater
    inflater.inflate(R.menu.title_viewer_menu, menu)
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * The adapter already exists here, so reloading also replaces the displayed verses.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    loadTitleFromIntent(intent)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    val id = item?.itemId

    return when (id) {
      R.id.rename_title -> {
        showRenameDialog()
        true
      }
      R.id.save_changes -> {
        currentTitle?.let { App.instance.saveTitle(it, null, true) }
        true
      }
      // The title is removed through App.instance before the screen closes, since nothing would be
      // left to show.
      R.id.delete_title -> {
        App.instance.deleteTitle(currentTitle)
        finish()

        true
      }

      else -> super.onOptionsItemSelected(item)
    }

  }

  override fun onResume() {
    super.onResume()

    // Redraws the list when the screen comes back, for example after returning from MainActivity
    // or the note editor.
    adapter?.notifyDataSetChanged()
  }

  private fun ensureSetup() {
    val app = App.instance
    when {
      // Initializes the app when it has not been set up or has no reading position.
      !app.isInitialized || app.readingPosition == null -> app.initialize(true)
    }
  }

  /**
   * Removes the selected verses from currentTitle, then clears the selection, redraws and saves
   * the title. The save still happens when nothing was selected. The offset logic relies on
   * SparseBooleanArray keeping keys in ascending order. Entries whose value is false are skipped
   * and do not shift later indexes.
   */
  private fun deleteSelectedVerses() {
    val sel = adapter?.selected
    val selectedCount = sel?.size() ?: 0
    val lastSlot = selectedCount - 1
    var done: Boolean
    var i = 0
    // count of verses already removed; later selected positions shift left by this much
    var removed = 0
    when {
      sel == null || selectedCount <= 0 -> done = true
      else -> {
        done = false
        // Keeps going only while the selection size is unchanged, stepping i through the sparse
        // array's slots, not verse positions. It stops after the last slot, selectedCount - 1.
        while (selectedCount == sel.size()) {
          val key = sel.keyAt(i)

          if (sel.valueAt(i)) {
            // Keys are positions from before any deletion. Each earlier removal shifts later
            // verses left by one. Example: with keys 2 and 5 selected, removing 2 sets removed to 1, so
            // key 5 removes index 4.
            val index = key - removed
            when {
              // Indexes outside the current verse list are skipped without counting as removed.
              index >= 0 && currentTitle!!.verses!!.size > index -> {
                currentTitle!!.verses!!.removeAt(index)
                removed++
              }
            }
          }
          when {
            i == lastSlot -> {
              done = true
              break
            }
            else -> i++
          }
        }
        // the selection changed while iterating over it
        when {
          !done -> throw ConcurrentModificationException()
        }
      }
    }

    // Stale positions must be cleared before redrawing, because they referred to the list before
    // removal.
    adapter?.selected?.clear()
    adapter?.notifyDataSetChanged()
    currentTitle?.let { App.instance.saveTitle(it, null, true) }
  }

  /**
   * Delete and select-all show for any selection. Open and note show only when exactly one verse
   * is selected, since both act on a single verse. With no selection, all four are hidden.
   */
  private fun updateButtons() {
    val verseAdapter = adapter ?: return
    if (verseAdapter.selectedCount > 0) {
      fab?.show()
      when {
        verseAdapter.selectedCount == 1 -> {
          openFab?.show()
          noteFab?.show()
        }
        else -> {
          openFab?.hide()
          noteFab?.hide()
        }
      }
      selectAllFab?.show()
    } else {
      fab?.hide()
      openFab?.hide()
      noteFab?.hide()
      selectAllFab?.hide()
    }
  }

  private fun showRenameDialog() {

    when {
      // No dialog appears when no title is loaded.
      currentTitle != null -> alert {
        title = "Rename Title/Category"
        customView {
          editText {

            hint = currentTitle?.title!!
            positiveButton("Rename") {
              // Renames only to a non-empty name that differs from the current one. The previous
              // name is passed to saveTitle alongside the updated title.
              if (text.toString() != currentTitle?.title && text.length > 0) {
                val oldTitle = "" + currentTitle?.title
                currentTitle?.title = text.toString()
                currentTitle?.let { title -> App.instance.saveTitle(title, oldTitle, true) }

                supportActionBar?.title = currentTitle?.title
              }
            }
            negativeButton("Cancel") {}
          }
        }
      }.show()
    }

  }

  /**
   * An index extra takes priority. The default of -1 means absent, and the index must be below the
   * size of titles. Otherwise the intent's data path is read as a file and parsed leniently with
   * Gson. An empty file leaves currentTitle unchanged. With no data at all, a toast is shown.
   */
  private fun loadTitleFromIntent(intent: Intent?) {
    when {
      intent != null -> {
        val titleIndex = intent.getIntExtra(TitleViewer.titleExtraKey, -1)
        when {
          titleIndex > -1 && App.instance.titles.size > titleIndex -> {
            currentTitle = App.instance.titles[titleIndex]

            if (currentTitle != null) {
              adapter?.setVerses(currentTitle?.verses!!)
              run { supportActionBar?.title = currentTitle?.title }
            }
          }

          else -> {
            val data = intent.data
            when {

              data != null -> {
                // Requires a data path, since the URI is treated as a local file.
                val stringBuilder = TextReader.read(File(data.path!!))
                when {
                  !stringBuilder.isNullOrEmpty() -> {
                    val gson = GsonBuilder()
                    gson.setLenient()
                    val create = gson.create()
                    currentTitle = create.fromJson(stringBuilder, Title::class.java)
                    if (currentTitle != null) {
                      adapter?.setVerses(currentTitle?.verses!!)
                      run { supportActionBar?.title = currentTitle?.title }
                    }
                  }
                }

              }
              else -> Toast.makeText(this, "no data found", Toast.LENGTH_SHORT).show()
            }
          }
        }
      }
    }
  }


}
