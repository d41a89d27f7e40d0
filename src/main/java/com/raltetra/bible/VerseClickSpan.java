/*
 * A clickable text span that carries a target string, chapter, verse, span type and note id, and
 * passes them to a listener when tapped.
 */
package com.raltetra.bible;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.lang.ref.WeakReference;

public class VerseClickSpan extends ClickableSpan {
	public enum SpanType { TYPE_NOTE_STRONG, TYPE_XREF, TYPE_FOOT_NOTE, TYPE_SHADE, TYPE_REFERENCE }
	
	private int color = 0;
	private String target = "";
	private final WeakReference<SpanClickListener> listenerRef;
	private int chapter = -1;
	private SpanType type;
	private int verse = -1;
	private final int noteId;

	public VerseClickSpan(String target, int color, SpanClickListener listener, int chapter, SpanType type, int verse, int noteId) {
		super();
		this.color = color;
		this.target = target;
		// The listener is held weakly, so the span does not keep it alive; once it has been
		// collected, a click does nothing.
		this.listenerRef = new WeakReference<>(listener);
		this.chapter = chapter;
		this.type = type;
		this.verse = verse;
		this.noteId = noteId;
	}

	@Override
	public void onClick(View widget) {
		if(listenerRef!=null && listenerRef.get() != null)
			listenerRef.get().onSpanClicked(this.target, this.chapter, this.type, this.verse, this.noteId);
	}

	@Override
	public void updateDrawState(TextPaint ds) {// override updateDrawState
		// super is never called, so the default link styling is not applied. A color of 0 leaves
		// the paint unchanged.
		if(this.color!=0)
			ds.setColor(this.color);
	}
	
	public interface SpanClickListener {
		public void onSpanClicked(String target, int chapter, SpanType type, int verse, int noteId);
	}
}
