/*
 * A custom top bar that inflates a left, centre and right layout into itself and configures it
 * from XML attributes or from setters. init reads the theme, layout type, texts and icon choices
 * from styled attributes, then applies the theme, the type and the icons in that order. setType
 * hides every part and shows only the slots its type uses. setLeftImage and setRightImage then
 * choose which icon appears inside a slot, and the theme changes only the background, the title
 * colours and the back, add and more icons.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alneza.smartliving3.R;

public class AppBar extends LinearLayout {
    public enum TextButtonType { L_TEXT, R_TEXT }
    /**
     * XML integer attributes are mapped to these enums by index through values()[n]. Reordering or
     * inserting constants changes what existing layouts select.
     */
    public enum AppBarType { L1_TITLE, L1_LOGO_BUTTON, L1_BUTTON_TITLE, L1_BUTTON_TITLE_BUTTON, L1_BUTTON_TITLE_TEXT, L1_TEXT_TITLE_TEXT, L2_BUTTON_TITLE_BUTTON }
    public enum AppBarTheme { LIGHT, LIGHT_GRAY, DARK }
    public enum LeftImageType { NONE, BACK, CLOSE }
    public enum RightImageType { NONE, ADD, MORE }

    private View mVwRoot;
    private RelativeLayout mRlLeft;
    private RelativeLayout mFlLeftImage;
    private FrameLayout mLeftBack;
    private FrameLayout mLeftClose;
    private TextView mLeftText;
    private LinearLayout mLlCenterTitle;
    private TextView mCenterTitle;
    private TextView mCenterSubtitle;
    private ImageView mCenterLogo;
    private RelativeLayout mRlRight;
    private FrameLayout mFlRightImage;
    private Button mRightAdd;
    private Button mRightMore;
    private TextView mRightText;

    /**
     * Defaults used when an attribute is missing or the bar is built in code: light theme,
     * logo-with-button type and no left or right icon.
     */
    private AppBarTheme        mTheme      = AppBarTheme.LIGHT;
    private AppBarType         mType       = AppBarType.L1_LOGO_BUTTON;
    private LeftImageType      mAttrLeftImage  = LeftImageType.NONE;
    private RightImageType     mAttrRightImage = RightImageType.NONE;

    public AppBar(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public AppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public AppBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public AppBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * When attrs is null, as in the one-argument constructor, attribute reading is skipped and
     * only the defaults above are applied.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        String  strCenterTitle = null;
        String  strCenterSubtitle = null;
        String  strLeftText = null;
        String  strRightText = null;

        if (context != null && attrs != null) {
            // Attributes are read by numeric index within R.styleable.AppBar. The code uses 0 for
            // the left image, 1 left text, 2 right image, 3 right text, 4 subtitle, 5 theme, 6
            // title and 7 type, so the indexes must match the styleable's order.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AppBar, 0, 0);
            // Each attribute has its own try block, so one bad value leaves its default and does
            // not stop the others. For example, theme = 3 makes values()[3] throw, and mTheme
            // stays LIGHT.
            try {
                if (ta.hasValue(5)) {
                    int theme = ta.getInt(5, 0);
                    mTheme = AppBarTheme.values()[theme];
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            try {
                if (ta.hasValue(7)) {
                    int type = ta.getInt(7, 0);
                    mType = AppBarType.values()[type];
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            try {
                if (ta.hasValue(6)) {
                    strCenterTitle = ta.getString(6);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            try {
                if (ta.hasValue(4)) {
                    strCenterSubtitle = ta.getString(4);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            try {
                if (ta.hasValue(1)) {
                    strLeftText = ta.getString(1);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            try {
                if (ta.hasValue(3)) {
                    strRightText = ta.getString(3);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            try {
                if (ta.hasValue(0)) {
                    int leftImg = ta.getInt(0, 0);
                    mAttrLeftImage = LeftImageType.values()[leftImg];
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            try {
                if (ta.hasValue(2)) {
                    int rightImg = ta.getInt(2, 0);
                    mAttrRightImage = RightImageType.values()[rightImg];
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            // The TypedArray is returned to the pool here and must not be read afterwards.
            ta.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's children are added to this LinearLayout and
        // inflate returns this view, so mVwRoot is the bar itself and setTheme colours it.
        mVwRoot = inflater.inflate(R.layout.app_bar, this, true);
        mRlLeft          = (RelativeLayout) findViewById(R.id.appbar_left_base);
        mFlLeftImage     = (RelativeLayout) findViewById(R.id.appbar_left_image_base);
        mLeftBack        = (FrameLayout) findViewById(R.id.appbar_left_back);
        mLeftClose       = (FrameLayout) findViewById(R.id.appbar_left_close);

        mLeftText        = (TextView)findViewById(R.id.appbar_left_text);
        // XML text replaces the layout's default text only when the attribute was present, and the
        // same holds for the title, subtitle and right text.
        if (strLeftText != null) mLeftText.setText(strLeftText);

        mLlCenterTitle   = (LinearLayout) findViewById(R.id.appbar_center_title_base);
        mCenterTitle    = (TextView)findViewById(R.id.appbar_center_title);
        if (strCenterTitle != null) mCenterTitle.setText(strCenterTitle);

        mCenterSubtitle = (TextView)findViewById(R.id.appbar_center_subtitle);
        if (strCenterSubtitle != null) mCenterSubtitle.setText(strCenterSubtitle);

        mCenterLogo     = (ImageView)findViewById(R.id.appbar_center_logo);

        mRlRight           = (RelativeLayout) findViewById(R.id.appbar_right_base);
        mFlRightImage      = (FrameLayout) findViewById(R.id.appbar_right_image_base);
        mRightAdd          = (Button) findViewById(R.id.appbar_right_add);
        mRightMore         = (Button) findViewById(R.id.appbar_right_more);

        mRightText        = (TextView)findViewById(R.id.appbar_right_text);
        if (strRightText != null) mRightText.setText(strRightText);

        // setType hides every part its type does not list, so the XML images are applied again after it.
        setTheme(mTheme);
        setType(mType);
        // Null listeners mean the XML-chosen icons are shown but no click handler is attached;
        // callers add handlers later through these same methods.
        setLeftImage(mAttrLeftImage, null);
        setRightImage(mAttrRightImage, null);
    }

    /**
     * The theme passed in is applied to the views but not stored, so mTheme keeps the XML value.
     * The close icon and both text buttons keep their layout styling in every theme.
     */
    public void setTheme(AppBarTheme theme) {
        Context context = getContext();
        int p1Color = ContextCompat.getColor(context, R.color.p1);
        int g1Color = ContextCompat.getColor(context, R.color.g1);
        int g2Color = ContextCompat.getColor(context, R.color.g2);
        int g5Color = ContextCompat.getColor(context, R.color.g5);
        int g6Color = ContextCompat.getColor(context, R.color.g6);
        int g7Color = ContextCompat.getColor(context, R.color.g7);

        // DARK uses the p1 background with light g1/g5 title colours and the white icon set.
        if (theme == AppBarTheme.DARK) {
            mVwRoot.setBackgroundColor(p1Color);
            Drawable drawable = getResources().getDrawable(R.drawable.s24_ico14_appbar_before_white);
            mLeftBack.setForeground(drawable);
            mCenterTitle.setTextColor(g1Color);
            mCenterSubtitle.setTextColor(g5Color);
            mRightAdd.setBackgroundResource(R.drawable.s24_ico14_appbar_add_white);
            mRightMore.setBackgroundResource(R.drawable.s24_ico14_appbar_more_white);
        }
        else if (theme == AppBarTheme.LIGHT_GRAY) {
            mVwRoot.setBackgroundColor(g2Color);
            Drawable drawable = getResources().getDrawable(R.drawable.s24_ico14_appbar_before);
            mLeftBack.setForeground(drawable);
            mCenterTitle.setTextColor(g7Color);
            mCenterSubtitle.setTextColor(g6Color);
            mRightAdd.setBackgroundResource(R.drawable.s24_ico14_appbar_add);
            mRightMore.setBackgroundResource(R.drawable.s24_ico14_appbar_more);
        }
        else {
            mVwRoot.setBackgroundColor(g1Color);
            Drawable drawable = getResources().getDrawable(R.drawable.s24_ico14_appbar_before);
            mLeftBack.setForeground(drawable);
            mCenterTitle.setTextColor(g7Color);
            mCenterSubtitle.setTextColor(g6Color);
            mRightAdd.setBackgroundResource(R.drawable.s24_ico14_appbar_add);
            mRightMore.setBackgroundResource(R.drawable.s24_ico14_appbar_more);
        }
    }

    /**
     * Everything is set to GONE first so that switching types never leaves a part of the earlier
     * type visible. The title text itself is never hidden; it shows or hides through its container
     * mLlCenterTitle.
     */
    public void setType(AppBarType type) {
        mRlLeft.setVisibility(View.GONE);
        mFlLeftImage.setVisibility(View.GONE);
        mLeftBack.setVisibility(View.GONE);
        mLeftClose.setVisibility(View.GONE);
        mLeftText.setVisibility(View.GONE);
        mLlCenterTitle.setVisibility(View.GONE);
        mCenterSubtitle.setVisibility(View.GONE);
        mCenterLogo.setVisibility(View.GONE);
        mRlRight.setVisibility(View.GONE);
        mFlRightImage.setVisibility(View.GONE);
        mRightAdd.setVisibility(View.GONE);
        mRightMore.setVisibility(View.GONE);
        mRightText.setVisibility(View.GONE);

        // Types show slot containers but never the back, close, add or more icons inside them. For
        // example, L1_BUTTON_TITLE shows the left base, the left image base and the title, while
        // the back icon stays GONE until setLeftImage(BACK, ...).
        switch (type) {
            case L1_TITLE:
                mLlCenterTitle.setVisibility(View.VISIBLE);
                break;
            case L1_LOGO_BUTTON:
                mCenterLogo.setVisibility(View.VISIBLE);
                mRlRight.setVisibility(View.VISIBLE);
                mFlRightImage.setVisibility(View.VISIBLE);
                break;
            case L1_BUTTON_TITLE:
                mRlLeft.setVisibility(View.VISIBLE);
                mFlLeftImage.setVisibility(View.VISIBLE);
                mLlCenterTitle.setVisibility(View.VISIBLE);
                break;
            case L1_BUTTON_TITLE_BUTTON:
                mRlLeft.setVisibility(View.VISIBLE);
                mFlLeftImage.setVisibility(View.VISIBLE);
                mLlCenterTitle.setVisibility(View.VISIBLE);
                mRlRight.setVisibility(View.VISIBLE);
                mFlRightImage.setVisibility(View.VISIBLE);
                break;
            case L1_BUTTON_TITLE_TEXT:
                mRlLeft.setVisibility(View.VISIBLE);
                mFlLeftImage.setVisibility(View.VISIBLE);
                mLlCenterTitle.setVisibility(View.VISIBLE);
                mRlRight.setVisibility(View.VISIBLE);
                mRightText.setVisibility(View.VISIBLE);
                break;
            // This type uses text buttons on both sides instead of image slots.
            case L1_TEXT_TITLE_TEXT:
                mRlLeft.setVisibility(View.VISIBLE);
                mLeftText.setVisibility(View.VISIBLE);
                mLlCenterTitle.setVisibility(View.VISIBLE);
                mRlRight.setVisibility(View.VISIBLE);
                mRightText.setVisibility(View.VISIBLE);
                break;
            case L2_BUTTON_TITLE_BUTTON:
                mRlLeft.setVisibility(View.VISIBLE);
                mFlLeftImage.setVisibility(View.VISIBLE);
                mLlCenterTitle.setVisibility(View.VISIBLE);
                mCenterSubtitle.setVisibility(View.VISIBLE);
                mRlRight.setVisibility(View.VISIBLE);
                mFlRightImage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * A null argument leaves that text unchanged; pass "" to clear it.
     */
    public void setTitle(String strTitle, String strSubtitle) {
        if (strTitle != null) mCenterTitle.setText(strTitle);
        if (strSubtitle != null) mCenterSubtitle.setText(strSubtitle);
    }

    /**
     * Only the icon views change here; the icon is seen only if the current type has made the left
     * slot and its image base visible.
     */
    public void setLeftImage(LeftImageType type, OnClickListener listener) {
        mLeftBack.setVisibility(View.GONE);
        mLeftClose.setVisibility(View.GONE);
        switch (type) {
            case BACK:
                mLeftBack.setVisibility(View.VISIBLE);
                if (listener != null) mLeftBack.setOnClickListener(listener);
                break;
            case CLOSE:
                mLeftClose.setVisibility(View.VISIBLE);
                if (listener != null) mLeftClose.setOnClickListener(listener);
                break;
            case NONE:
            default:
                break;
        }
        // The same listener also goes on the whole left slot, even for NONE, so taps anywhere in
        // the slot fire it. A null listener leaves the earlier listeners in place.
        if (listener != null) mRlLeft.setOnClickListener(listener);
    }

    public void setRightImage(RightImageType type, OnClickListener listener) {
        mRightAdd.setVisibility(View.GONE);
        mRightMore.setVisibility(View.GONE);
        switch (type) {
            case ADD:
                mRightAdd.setVisibility(View.VISIBLE);
                if (listener != null) mRightAdd.setOnClickListener(listener);
                break;
            case MORE:
                mRightMore.setVisibility(View.VISIBLE);
                if (listener != null) mRightMore.setOnClickListener(listener);
                break;
            case NONE:
            default:
                break;
        }
        // As on the left, the listener also covers the whole right slot, and null keeps the
        // earlier listeners.
        if (listener != null) mRlRight.setOnClickListener(listener);
    }

    /**
     * A resId of 0 leaves the current text unchanged.
     */
    public void setTextButton(TextButtonType position, int resId) {
        switch (position) {
            case L_TEXT:
                if (resId != 0) mLeftText.setText(resId);
                break;
            case R_TEXT:
                if (resId != 0) mRightText.setText(resId);
                break;
        }
    }

    public void setTextButtonOnClickListener(TextButtonType position, OnClickListener listener) {
        // Passing 0 keeps the current text. Unlike the image setters, a null listener is passed on
        // and removes the text view's current handler.
        setTextButtonOnClickListener(position, 0, listener);
    }

    public void setTextButtonOnClickListener(TextButtonType position, int resId, OnClickListener listener) {
        switch (position) {
            case L_TEXT:
                if (resId != 0) mLeftText.setText(resId);
                mLeftText.setOnClickListener(listener);
                break;
            case R_TEXT:
                if (resId != 0) mRightText.setText(resId);
                mRightText.setOnClickListener(listener);
                break;
        }
    }

    /**
     * Both icons are changed, whichever one is visible.
     */
    public void setLeftButtonEnabled(boolean enabled) {
        mLeftBack.setEnabled(enabled);
        mLeftClose.setEnabled(enabled);
    }

    public void setRightButtonEnabled(boolean enabled) {
        mRightAdd.setEnabled(enabled);
        mRightMore.setEnabled(enabled);
    }

    /**
     * INVISIBLE keeps the buttons' space in the layout. Passing true shows both add and more,
     * whichever one setRightImage chose.
     */
    public void setRightButtonVisible(boolean isVisible) {
        mRightAdd.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
        mRightMore.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
    }

    public void setLeftTextEnabled(boolean enabled) {
        mLeftText.setEnabled(enabled);
    }

    public void setRightTextEnabled(boolean enabled) {
        mRightText.setEnabled(enabled);
    }

    /**
     * Reports only the enabled flag, not whether the text is visible.
     */
    public boolean isEnabledRightText() {
        return mRightText.isEnabled();
    }

    /**
     * INVISIBLE keeps the text's space so the title does not shift.
     */
    public void setRightTextVisible(boolean isVisible) {
        mRightText.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
    }
}
