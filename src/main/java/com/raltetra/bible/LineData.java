/*
 * Holds the measured width, offsets and edge positions of one text line, together with the inputs
 * they were computed from. matches tells whether a stored record still fits a new set of inputs.
 */
package com.raltetra.bible;

class LineData {
	public float measuredWidth = -1;
	public int lastStart = -1;
	public int lastEnd = -1;

	public int lineNum = -1;
	public int startOffset = -1;
	public int endOffset = -1;
	public int left = -1;
	public int right = -1;
	public int top = 0;
	public int bottom = 0;
	public int lastLinesStart = -1;
	public int lastLinesEnd = -1;

	public boolean matches(int _lastStart, int _lastEnd, int _lineNum, int _left, int _right, int _top, int _bottom, int _lastLinesStart, int _lastLinesEnd) {
		// The record is rejected when the width is exactly zero or either offset is still unset
		// (-1). The default width of -1 passes this check.
		return measuredWidth != 0
				&& lastEnd == _lastEnd
				&& lastStart == _lastStart
				&& lineNum == _lineNum
				&& startOffset != -1
				&& endOffset != -1
				&& left == _left
				&& right == _right
				&& top == _top
				&& bottom == _bottom
				&& lastLinesStart == _lastLinesStart
				&& lastLinesEnd == _lastLinesEnd;
	}

	@Override
	public String toString() {
		return "LineData{" +
				"measuredWidth=" + measuredWidth +
				", lastStart=" + lastStart +
				", lastEnd=" + lastEnd +
				", lineNum=" + lineNum +
				", startOffset=" + startOffset +
				", endOffset=" + endOffset +
				", left=" + left +
				", right=" + right +
				", top=" + top +
				", bottom=" + bottom +
				", lastLinesStart=" + lastLinesStart +
				", lastLinesEnd=" + lastLinesEnd +
				'}';
	}
}
