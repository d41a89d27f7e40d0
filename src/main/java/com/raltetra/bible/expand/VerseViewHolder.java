/*
 * Shows one verse row's label in the current skin's text colour, and on a tap hands the bound
 * VerseInfo to the listener that ConcordanceAdapter set when it created the holder.
 */
package com.raltetra.bible.expand;

import android.view.View;
import android.widget.TextView;

import com.raltetra.bible.App;

import et.tigrinya.tigrigna.bible.R;

public class VerseViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder implements View.OnClickListener {

    private VerseInfo verse;
    private ConcordanceAdapter.OnVerseClickListener clickListener;
    private TextView bookAndChapterView;
    private View itemView;

    public VerseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        bookAndChapterView = itemView.findViewById(R.id.book_and_chapter);
    }

    public void bind(VerseInfo verse) {
        // Kept so onClick reports the verse bound now, since RecyclerView reuses this holder for
        // other verses.
        this.verse = verse;
        bookAndChapterView.setText(verse.getLabel());
        bookAndChapterView.setTextColor(App.Companion.getSkin().getTextColor());
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored when no listener is set.
        if (clickListener != null) {
            clickListener.onItemClick(verse);
        }
    }

    public void setClickListener(ConcordanceAdapter.OnVerseClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
