/*
 * Compound view that inflates a layout with a title line, a text body and an expand button area,
 * and fills the title and text from XML attributes when they are given. Every constructor runs
 * init, which reads the attributes, inflates the layout into this LinearLayout and caches the
 * three child views. The setters, getText and the click override all work through those cached
 * children, so they rely on init having finished.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alneza.smartliving3.R;

public class ExTextView extends LinearLayout {
    private TextView mTvTitle;
    private TextView mTvText;
    private RelativeLayout mRlExpand;

    public ExTextView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ExTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ExTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public ExTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * All four constructors funnel here, but the styled attributes are read with 0, 0, so any
     * default style passed to a constructor is not applied to them.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        String text = null;
        String title = null;

        if (context != null && attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExEditText, 0, 0);
            // Iterating by getIndex visits only the attributes that are actually set, so an absent
            // text or title stays null and the layout's own text is kept.
            if (ta != null && ta.length() > 0) {
                for (int i = 0; i < ta.length(); i++) {
                    try {
                        int r = ta.getIndex(i);
                        // attribute 0 holds the text, attribute 1 the title
                        switch (r) {
                            case 0:
                                text = ta.getString(r);
                                break;
                            case 1:
                                title = ta.getString(r);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Recycling returns the TypedArray to the framework, so it has to come after the last
            // getString.
            ta.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching with true adds the inflated children directly to this view, which lets the
        // findViewById calls below find them.
        inflater.inflate(R.layout.ex_textview_light, this, true);

        mTvTitle = (TextView) findViewById(R.id.ex_textview_title);
        if (title != null) {
            mTvTitle.setText(title);
        }

        mTvText = (TextView) findViewById(R.id.ex_textview_text);
        if (text != null) {
            mTvText.setText(text);
        }

        mRlExpand = (RelativeLayout) findViewById(R.id.ex_textview_expand_button_base);
    }

    /**
     * The listener goes to the expand area and the text only, not to this view as a whole. A null
     * listener is ignored, so it cannot clear one set earlier.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        if (l != null) {
            if (mRlExpand != null) {
                mRlExpand.setOnClickListener(l);
            }
            if (mTvText != null) {
                mTvText.setOnClickListener(l);
            }
        }
    }

    public String getText() {
        return mTvText.getText().toString();
    }

    public void setText(String text) {
        mTvText.setText(text);
    }

    public void setText(int resid) {
        mTvText.setText(resid);
    }

    public void setTitle(String text) {
        mTvTitle.setText(text);
    }

    public void setTitle(int resid) {
        mTvTitle.setText(resid);
    }
}
