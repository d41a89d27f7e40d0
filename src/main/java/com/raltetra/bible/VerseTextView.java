/*
 * A TextView that paints HighlightBackgroundSpan backgrounds line by line before the normal text
 * drawing, and that routes taps to VerseClickSpans. Tap targets are widened so a nearby miss still
 * counts. The array of highlight spans is rebuilt and bound to this view in setText and
 * requestLayout, and onDraw fills it in if it is missing. Measuring, setting gravity and setting
 * text retry with the plain string when the layout throws ArrayIndexOutOfBoundsException.
 */
package com.raltetra.bible;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class VerseTextView extends androidx.appcompat.widget.AppCompatTextView {

	private HighlightBackgroundSpan[] spans;

	public VerseTextView(Context context) {
		this(context, null);
	}

	public VerseTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerseTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// This fills the array only when it is still null. Otherwise the result from setText
			// or requestLayout is reused.
			if (spans == null && getText() instanceof SpannableStringBuilder) {
				SpannableStringBuilder ss = (SpannableStringBuilder) this.getText();
				spans = ss.getSpans(0, ss.length() - 1, HighlightBackgroundSpan.class);
				for (HighlightBackgroundSpan span : spans) {
					span.bindView(this);
					span.setRange(ss.getSpanStart(span), ss.getSpanEnd(span));
				}
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		if (spans != null) {
			Layout l = getLayout();
			if (l != null) {
				// top and lastLineStart carry the previous line's bottom edge and end offset into
				// the next pass of the loop.
				int top = getPaddingTop();
				int lastLineStart = 0;
				int left = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) ? getPaddingStart() : getPaddingLeft();
				int right = 0;
				int bottom = 0;
				int basicFontHeight = 0;
				int sub = 0;
				final int lineCount = l.getLineCount();
				for (int lineNum = 0; lineNum < lineCount; lineNum++) {
					right = ((int) l.getLineRight(lineNum)) + left;
					bottom = l.getLineTop(lineNum + 1) + getPaddingTop();
					if (basicFontHeight == 0) {
						// height of the first line, used to strip the extra line spacing
						basicFontHeight = bottom - top;
						sub = (int) (basicFontHeight - (basicFontHeight / l.getSpacingMultiplier()));
					}

					// the drawn background leaves out the line spacing, except on the last line
					int spanBottom = bottom;
					if (lineNum < lineCount - 1) {
						spanBottom -= sub;
					}

					// This is the start offset of the next line, which is the end offset of this
					// one. A span is drawn on this line when its range reaches between
					// lastLineStart and this value.
					int lastLetter = l.getLineStart(lineNum + 1);
					for (HighlightBackgroundSpan span : spans) {
						if (span.start < lastLetter && span.end >= lastLineStart) {
							// partial inclusion of this span is enough
							span.drawHighlight(canvas, this, left, right, top, spanBottom, getText(), lastLineStart, lastLetter, lineNum, getPaint());
						}
					}
					top = bottom;

					lastLineStart = lastLetter;
				}
			}
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Dropping the spans by replacing the text with a plain String gives the layout a
			// simpler input to measure on the second try.
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	static class SpanHit {
		// touch area of span
		public Rect bounds = new Rect();

		// hitted span
		public ClickableSpan span;

		void reset() {
			bounds.setEmpty();
			span = null;
		}
	}

	/**
	 * Reuses SpanHit objects across touch events on the same thread. Entries past the count filled
	 * for the current event are stale and are never read.
	 */
	public static ThreadLocal<List<SpanHit>> hitBuffer = new ThreadLocal<List<SpanHit>>() {
		@Override
		protected List<SpanHit> initialValue() {
			return new ArrayList<>(8);
		}
	};


	/**
	 * Overwrites the entry at index, or appends one if the list is too short, and returns the next
	 * free index.
	 */
	private static int addHit(List<SpanHit> hits, int index, ClickableSpan span, int l, int t, int r, int b) {

		SpanHit hit;

		if (hits.size() > index) {
			hit = hits.get(index);
		} else {
			hit = new SpanHit();
			hits.add(hit);
		}

		++index;

		hit.bounds.set(l, t, r, b);
		hit.span = span;

		return index;
	}

	/**
	 * Does nothing when the text is not Spanned. Otherwise it resets the entries and drops the
	 * whole list for this thread.
	 */
	public void clearHits() {
		CharSequence text = getText();
		if (!(text instanceof Spanned)) {
			return;
		}


		List<SpanHit> hits = hitBuffer.get();
		if (hits != null) {
			for (SpanHit hit : hits) {
				hit.reset();
			}
			hits.clear();

			hitBuffer.remove();
		}
	}

	private static int squaredLength(int x1, int y1) {
		return x1 * x1 + y1 * y1;
	}

	@Override
	public
	boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Only DOWN and UP are handled. Returning true on DOWN keeps the gesture, so the UP
		// arrives here and fires the click.
		if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
			return false;
		}

		CharSequence text = getText();
		if (!(text instanceof Spanned)) {
			return false;
		}

		final Layout layout = getLayout();
		if (layout == null) {
			return false;
		}

		Spanned buffer = (Spanned) text;

		int x = (int) (event.getX() + 0.5f);
		int y = (int) (event.getY() + 0.5f);

		// This converts the touch point into layout coordinates by removing the padding and adding
		// the scroll offset.
		x -= getTotalPaddingLeft();
		y -= getTotalPaddingTop();

		x += getScrollX();
		y += getScrollY();

		List<SpanHit> hits = hitBuffer.get();
		int needed = 0;

		for (VerseClickSpan span : buffer.getSpans(0, buffer.length(), VerseClickSpan.class)) {
			int start = buffer.getSpanStart(span);
			int startLine = layout.getLineForOffset(start);
			int firstLeft = (int) (layout.getPrimaryHorizontal(start) + 0.5f);

			int end = buffer.getSpanEnd(span);
			int endLine = layout.getLineForOffset(end);
			int lastRight = (int) (layout.getPrimaryHorizontal(end) + 0.5f);

			if (startLine == endLine) {
				needed = addHit(hits, needed, span, firstLeft, layout.getLineTop(startLine), lastRight, layout.getLineBottom(startLine));
			} else {

				int firstTop = layout.getLineTop(startLine);
				int firstBottom = layout.getLineBottom(startLine);

				int lastTop = layout.getLineTop(endLine);
				int lastBottom = layout.getLineBottom(endLine);

				needed = addHit(hits, needed, span, firstLeft, firstTop, layout.getWidth(), firstBottom);

				needed = addHit(hits, needed, span, 0, lastTop, lastRight, lastBottom);

				if (endLine - startLine > 1) {
					needed = addHit(hits, needed, span, 0, firstBottom, layout.getWidth(), lastTop);
				}
			}
		}

		if (needed==0) {
			return false;
		}

		float scale = getResources().getDisplayMetrics().density;
		// At density 2 this is 576, which is a 24 px radius.
		int minClickDistSq = (int) (144.0f * scale * scale);	// 12dp ^ 2

		ClickableSpan best = null;
		int bestDist = Integer.MAX_VALUE;

		// find the touched span, or else the nearest one within reach
		for (int i = 0; i < needed; ++i) {
			SpanHit hit = hits.get(i);
			Rect bounds = hit.bounds;
			if (bounds.contains(x, y)) {
				best = hit.span;

				break;
			}


			int dist;

			// This takes the squared distance from the touch point to the nearest edge or corner
			// of the rectangle. The last else branch only sees x at or past the right edge,
			// because a point inside the rectangle has already been matched.
			if (y < bounds.top) {
				if (x < bounds.left) {
					dist = squaredLength(x - bounds.left, y - bounds.top);
				} else if (x >= bounds.right) {
					dist = squaredLength(x - bounds.right, y - bounds.top);
				} else {
					dist = squaredLength(0, y - bounds.top);
				}
			} else if (y >= bounds.bottom) {
				if (x < bounds.left) {
					dist = squaredLength(x - bounds.left, y - bounds.bottom);
				} else if (x >= bounds.right) {
					dist = squaredLength(x - bounds.right, y - bounds.bottom);
				} else {
					dist = squaredLength(0, y - bounds.bottom);
				}
			} else {
				if (x < bounds.left) {
					dist = squaredLength(x - bounds.left, 0);
				} else {
					dist = squaredLength(x - bounds.right, 0);
				}

			}

			// A rectangle that contains the point wins at once. Otherwise the closest one within
			// range wins, and on a tie the first one is kept.
			if (dist <= minClickDistSq && dist < bestDist) {
				best = hit.span;
				bestDist = dist;
			}
		}


		// clean up references
		for (int i = 0; i < needed; ++i) {
			// Clearing the spans stops the thread-local buffer from holding on to them.
			hits.get(i).reset();
		}

		if(best!=null) {
			if(action == MotionEvent.ACTION_UP) {
				best.onClick(this);
			}
			return true;
		}

		return false;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();

		// Rebinding on each layout request keeps the span ranges in step with the current text.
		try {
			if (getText() instanceof SpannableStringBuilder) {
				SpannableStringBuilder ss = (SpannableStringBuilder) this.getText();
				spans = ss.getSpans(0, ss.length() - 1, HighlightBackgroundSpan.class);
				for (HighlightBackgroundSpan span : spans) {
					span.bindView(this);
					span.setRange(ss.getSpanStart(span), ss.getSpanEnd(span));
				}
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setGravity(int gravity) {
		try {
			super.setGravity(gravity);
		} catch (ArrayIndexOutOfBoundsException e) {
			setText(getText().toString());
			super.setGravity(gravity);
		}
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		try {
			super.setText(text, type);
		} catch (ArrayIndexOutOfBoundsException e) {
			// This calls back into this override with a plain String. The spans are still read
			// afterwards from the original argument.
			setText(text.toString());
		}
		try {
			// Text that is not a SpannableStringBuilder has no highlight spans, so the array of the
			// previous text is dropped.
			if (text != null && text instanceof SpannableStringBuilder) {
				SpannableStringBuilder ss = (SpannableStringBuilder) text;
				spans = ss.getSpans(0, ss.length() - 1, HighlightBackgroundSpan.class);
				for (HighlightBackgroundSpan span : spans) {
					span.bindView(this);
					span.setRange(ss.getSpanStart(span), ss.getSpanEnd(span));
				}
			} else {
				spans = null;
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
}
