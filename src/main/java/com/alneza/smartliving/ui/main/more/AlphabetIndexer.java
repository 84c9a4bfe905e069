/*
 * Draws a vertical strip of the list adapter's section labels and scrolls the attached ListView to
 * the section under the finger. setListView must be called first, because it pulls the section
 * labels from the adapter, which must implement SectionIndexer. onDraw and onTouchEvent both split
 * the view height, minus a 48dp bottom strip, evenly among those sections, so drawing and hit
 * testing use the same slots.
 */
package com.alneza.smartliving.ui.main.more;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.alneza.smartliving.common.Utils;

public class AlphabetIndexer extends View {

	private static String TAG = AlphabetIndexer.class.getCanonicalName();

	/**
	 * Only its length is read here, as the slot count for touch handling before setListView has
	 * supplied sections.
	 */
	public static char ALPHABET[] = new char[] { 'A', 'B', 'C', 'D', 'E', 'F',
													'G', 'H', 'I', 'J', 'K',
													'L', 'M', 'N', 'O', 'P',
													'Q', 'R', 'S', 'T', 'U',
													'V', 'W', 'X', 'Y', 'Z' };

	/**
	 * Static, so every instance shares it; each init overwrites it with 48dp in pixels, and
	 * getPaddedHeight leaves that strip at the bottom unused.
	 */
	public static int BOTTOM_PADDING = 0;

	private SectionIndexer selectionIndexer = null;

	private String[] sections;

	private Paint paint;

	private ListView list;

	public AlphabetIndexer(Context context) {
		super(context);

		init();
	}

	public AlphabetIndexer(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public AlphabetIndexer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}


	private void init() {
		this.paint = new Paint();
		this.paint.setColor(0xFF7B1FB8);
		this.paint.setTextSize(32);
		this.paint.setTextAlign(Paint.Align.CENTER);

		BOTTOM_PADDING = (int) Utils.dpToPx(getContext(), 48);
	}

	public void setListView(ListView list) {

		this.list = list;
		// Throws ClassCastException unless the adapter already set on the list implements
		// SectionIndexer, so the adapter must be set before this call.
		this.selectionIndexer = (SectionIndexer)list.getAdapter();
		Object[] secObj = this.selectionIndexer.getSections();
		this.sections = new String[secObj.length];
		for(int i = 0; i < secObj.length; i++) {
			sections[i] = secObj[i].toString();
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		int index = (int)event.getY();
		// Touch Y is scaled over the drawn section slots, e.g. y=500 on a padded height of 1040
		// with 26 sections gives 12.5, truncated to section 12.
		int count = this.sections != null ? this.sections.length : ALPHABET.length;
		float sectionIndex = (float)index / this.getPaddedHeight() * (float)count;
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

			if (this.selectionIndexer == null) {
				this.selectionIndexer = (SectionIndexer)list.getAdapter();
			}
			// The clamp keeps touches above the top or inside the bottom strip on the first or
			// last section; a -1 position from the indexer leaves the list where it is.
			int position = this.selectionIndexer.getPositionForSection(Math.max(0, Math.min((int)sectionIndex, count - 1)));
			if(position == -1){
				return true;
			}
			this.list.setSelection(position);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if(this.sections != null && this.sections.length >0){
			float sectionHeight = (float)this.getPaddedHeight() / this.sections.length;
			// Baselines sit at the bottom of each slot: with 40px slots the first label is drawn
			// at y=40 and the last of 26 at y=1040.
			float paddingTop = sectionHeight;
			float paddingLeft = this.getMeasuredWidth() / 2;

			for (int i = 0; i < this.sections.length; i++) {
				canvas.drawText(String.valueOf(this.sections[i]), paddingLeft, paddingTop + (i * sectionHeight), this.paint);
			}
		}

		super.onDraw(canvas);
	}

	private int getPaddedHeight() {
		return getHeight() - BOTTOM_PADDING;
	}

}
