/*
 * Edits the note of the verse held in App.currentVerse, shown above the editor without formatting.
 * Save writes the text onto the verse, stores the verse in the "highlights" table unless the
 * no-save extra is set, and finishes with RESULT_OK.
 */
package com.raltetra.bible

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.raltetra.bible.widgets.LinedEditText
import et.tigrinya.tigrigna.bible.R

/**
 * Edits the note of App.currentVerse; saves it to the user's database unless [extraNoSave] is set.
 */
class NoteActivity : BaseActivity() {
    private lateinit var verse: Verse
    private lateinit var noteEdit: LinedEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no current verse the screen finishes at once, before any layout is set.
        verse = App.instance.currentVerse ?: return finish()
        setContentView(R.layout.activity_note)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = DpUtils.verseLabel(verse)
        findViewById<TextView>(R.id.verse_tv).text = verse.verse.removeYesFormating()
        noteEdit = findViewById(R.id.note_et)
        noteEdit.setText(verse.note)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.note_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_save) return super.onOptionsItemSelected(item)
        verse.note = noteEdit.text.toString()
        // With extraNoSave set, the edited note lives only on the verse object and the caller
        // stores it.
        if (!intent.getBooleanExtra(extraNoSave, false)) {
            App.instance.database.use { updateOrInsert("highlights", null, verse) }
        }
        // Set after any store, so RESULT_OK reaches the caller with the note on the verse.
        setResult(Activity.RESULT_OK)
        finish()
        return true
    }

    companion object {
        /** Boolean extra: the caller stores the note itself. */
        const val extraNoSave = "extra.note.no_save"
    }
}
