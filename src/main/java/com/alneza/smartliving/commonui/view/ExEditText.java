/*
 * Composite input field: a LinearLayout that reads its custom XML attributes, inflates a light or
 * dark layout into itself, and wires up the inner EditText, clear area, title, option row, confirm
 * button and message line. Attributes are first collected into locals because the theme attribute
 * decides which layout gets inflated; only after inflation are the values pushed into the found
 * views. A TextWatcher keeps the clear area in step with the text, and setType, run last in init,
 * decides which parts are shown. The public setters forward to the inner views, and some of them
 * also store resource ids in fields.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alneza.smartliving3.R;

/**
 * 공통 레이아웃 ( 가공된 EditText )
 *
 */
public class ExEditText extends LinearLayout {

    /**
     * Chosen by ordinal from the theme attribute, so the constant order must match the integer
     * values declared for that attribute. LIGHT inflates the light layout and any other constant
     * inflates the dark one.
     */
    public enum ExTheme {
        LIGHT,
        DARK
    }

    /**
     * Chosen by ordinal from the type attribute, so reordering these constants changes which
     * variant an XML value selects. Each constant names a set of visible parts that setType
     * applies.
     */
    public enum ExType {
        BASIC,
        TITLE,
        MESSAGE,
        TITLE_MESSAGE,
        TITLE_MESSAGE_BUTTON,
        BUTTON,
        TITLE_BUTTON,
        TITLE_OPTION_MESSAGE_BUTTON
    }
    private RelativeLayout mLlInput;
    private LinearLayout mLlOptionBase;
    private LinearLayout mLlMessageBase;

    /**
     * Container around the clear button. It receives the clear click, and the TextWatcher sets its
     * visibility from the text length.
     */
    private RelativeLayout mRlClear;


    private TextView mTvTitle;
    private TextView mTvOption;
    private EditText mEtInput;
    private Button mBtnClear;

    private TextView mTvConfirm;

    private TextView mTvMessage;

    /**
     * Stays BASIC when no type attribute is given; init may overwrite it before passing it to
     * setType.
     */
    private ExType mType = ExType.BASIC;
    /**
     * Read only once, when init picks the layout to inflate; with no setter it cannot change after
     * construction.
     */
    private ExTheme mTheme = ExTheme.LIGHT;

    private FrameLayout mFlConfirmShadow;

    /**
     * Updated by setTitle(int), which also writes the title view directly; init checks it before
     * the title attribute.
     */
    private int mTitleResId = -1;                   //타이틀 리소스 값

    private int mInputHintResId = -1;               //입력란 플레이스홀더 리소스 값
    private String mInputHint = null;               //입력란 플레이스홀더 값

    private int mMessageResId = -1;                 //입력란 아래 메시지 리소스 값

    /**
     * Written by setInputMaxLength; the effective limit is the LengthFilter installed on the
     * EditText.
     */
    private int mEtInputMaxLength = -1;             // allow characters in input Edittext





    /**
     * Code-only construction: with null attrs, init skips attribute parsing and inflates the light
     * layout with the BASIC type.
     */
    public ExEditText(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ExEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ExEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public ExEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Runs from every constructor. Parses attributes into locals, inflates the layout for the
     * theme into this view, binds the children, and applies each attribute whose local differs
     * from its sentinel. It then attaches the clear behaviour and finally applies mType. setType
     * must come last because it touches views looked up here.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // Sentinels mark an attribute as absent: 0 for the text size, null for the colours and -1
        // for the others. An absent attribute leaves the inflated layout's own value in place.
        float paramValue1 = 0;
        Integer paramValue2 = null;
        Integer paramValue3 = null;
        int paramValue4 = -1;
        int paramValue5 = -1;
        int paramValue6 = -1;
        int paramValue7 = -1;

        String paramText1 = null;
        String paramText2 = null;
        String paramText3 = null;
        String paramText4 = null;

        // Without attrs every local keeps its sentinel, so only the inflated layout's defaults
        // apply.
        if (context != null && attrs != null) {

            //attributes 정보를 읽어옴
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExEditText, 0, 0);
            if (typedArray != null && typedArray.length() > 0) {

                // getIndexCount counts only the attributes actually set, and getIndex maps each
                // one back to its styleable index, so unset attributes never reach the switch.
                for(int i = 0 ; i < typedArray.getIndexCount(); i++ ) {
                    // Each attribute is read in its own try block. A failing read, such as an enum
                    // value beyond the end of values(), is printed and skipped while the rest
                    // still load.
                    try {
                        int attr = typedArray.getIndex(i);

                        switch (attr) {
                            case R.styleable.ExEditText_inputTextSize:
                                // getDimension returns pixels, which is why this value is later
                                // applied with COMPLEX_UNIT_PX.
                                paramValue1 = typedArray.getDimension(attr, 20); break;
                            case R.styleable.ExEditText_inputTextColor:
                                paramValue2 = typedArray.getColor(attr, 0); break;
                            case R.styleable.ExEditText_inputHintTextColor:
                                paramValue3 = typedArray.getColor(attr, 0); break;
                            case R.styleable.ExEditText_inputText:
                                paramText1 = typedArray.getString(attr);    break;
                            case R.styleable.ExEditText_inputHint:
                                paramText2 = typedArray.getString(attr);    break;
                            case R.styleable.ExEditText_inputMaxLength:
                                // A present value replaces the -1 sentinel and later becomes a
                                // LengthFilter; the 128 default applies only if the index holds no
                                // value.
                                paramValue4 = typedArray.getInt(attr, 128); break;
                            case R.styleable.ExEditText_inputType:
                                paramValue5 = typedArray.getInt(attr, 0); break;
                            case R.styleable.ExEditText_inputImeOptions:
                                paramValue6 = typedArray.getInt(attr, 0); break;
                            case R.styleable.ExEditText_inputButtonText:
                                paramText3 = typedArray.getString(attr);   break;

                            case R.styleable.ExEditText_exEditText_theme:
                                // paramValue7 is scratch space shared by both enum attributes.
                                // Example: theme value 1 gives ExTheme.values()[1], DARK; a value
                                // of 2 throws, the exception is caught below, and mTheme stays
                                // LIGHT.
                                paramValue7 = typedArray.getInt(attr, 0);
                                mTheme = ExTheme.values()[paramValue7];
                                break;
                            case R.styleable.ExEditText_exEditText_title:
                                paramText4 = typedArray.getString(attr);    break;
                            case R.styleable.ExEditText_exEditText_type:
                                paramValue7 = typedArray.getInt(attr, 0);
                                // Same ordinal lookup as for the theme: value 4 selects
                                // TITLE_MESSAGE_BUTTON.
                                mType = ExType.values()[paramValue7];
                                break;

                            default:
                                break;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returns the TypedArray to the framework; nothing reads it after this.
            typedArray.recycle();
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated children directly under this LinearLayout, so the
        // findViewById calls below find them.
        layoutInflater.inflate(mTheme == ExTheme.LIGHT ? R.layout.ex_edittext_light : R.layout.ex_edittext_dark, this, true);

        mTvTitle = (TextView) findViewById(R.id.ex_edittext_title);

        // A stored title resource takes priority over the title attribute.
        if(mTitleResId != -1) {
            mTvTitle.setText(mTitleResId);
        }
        else if(paramText4 != null){
            mTvTitle.setText(paramText4);
        }

        mLlOptionBase = (LinearLayout) findViewById(R.id.ex_edittext_option_base);
        mTvOption = (TextView) findViewById(R.id.ex_edittext_option_text);

        mLlInput = (RelativeLayout) findViewById(R.id.ex_edittext_input_base);
        mEtInput = (EditText) findViewById(R.id.ex_edittext_input);

        if(paramText1 != null) {
            mEtInput.setText(paramText1);
        }

        if(paramValue2 != null) {
            mEtInput.setTextColor(paramValue2);
        }

        if(paramValue1 != 0) {
            // The pixel unit stops a second sp scaling of a size that getDimension has already
            // converted.
            mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, paramValue1);
        }

        if(mInputHintResId != -1) {
            mEtInput.setHint(mInputHintResId);
        }
        else if(paramText2 != null){
            mEtInput.setHint(paramText2);
        }

        if(paramValue3 != null) {
            mEtInput.setHintTextColor(paramValue3);
        }

        // setFilters replaces any filters defined in the inflated layout with this single length
        // limit. Example: inputMaxLength 10 caps input at 10 characters.
        if(paramValue4 != -1) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(paramValue4);
            mEtInput.setFilters(filterArray);
        }

        if(paramValue6 != -1) {
            mEtInput.setImeOptions(paramValue6);
        }

        if(paramValue5 != -1) {
            mEtInput.setInputType(paramValue5);
        }

        mRlClear = (RelativeLayout) findViewById(R.id.ex_edittext_clear_button_base);
        mBtnClear = (Button) findViewById(R.id.ex_edittext_clear_button);

        mTvConfirm = (TextView) findViewById(R.id.ex_edittext_confirm_button);

        if(paramText3 != null){
            mTvConfirm.setText(paramText3);
        }

        mFlConfirmShadow = (FrameLayout) findViewById(R.id.ex_edittext_confirm_button_shadow);

        mLlMessageBase = (LinearLayout) findViewById(R.id.ex_edittext_message_base);
        mTvMessage = (TextView) findViewById(R.id.ex_edittext_message);

        if(mMessageResId != -1) {
            mTvMessage.setText(mMessageResId);
        }


        //입력 리스너
        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear area whenever the field holds text and hides it when the field
                // is empty, including after the clear click below. It is registered after the
                // attribute text is set, so that initial text does not run it, and setType then
                // keeps the clear area hidden until the next edit.
                mRlClear.setVisibility(mEtInput.getText().length() == 0 ? View.GONE : View.VISIBLE) ;
            }
        });

        //취소 리스너
        mRlClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides the clear area again.
                mEtInput.setText("");
            }
        });

        // set exType
        setType(mType);

    }



    /**
     * Focuses the inner EditText at once, then asks the input method to show the soft keyboard 50
     * ms later through a runnable posted on this view. Any failure in that request is printed and
     * ignored.
     */
    public void showKeyboard() {

        if (getEditTextWidget() == null) {
            return;
        }

        getEditTextWidget().requestFocus();

        // 50ms 정도 지연을 둬서 실행한다.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(getEditTextWidget(), InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }
        }, 50);
    }

    /**
     * Clears focus within this layout, then hides the soft keyboard for the EditText's window
     * token. Any exception is printed and swallowed.
     */
    public void hideKeyboard() {

        try {
            clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getEditTextWidget().getWindowToken(), 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }


    /**
     * Resets every optional part to GONE and the input to VISIBLE, then shows the parts that the
     * type names, so repeated calls do not pile up. BASIC matches no case and shows only the
     * input. TITLE_BUTTON shows the confirm button without its shadow frame, while both types
     * ending in MESSAGE_BUTTON show the shadow too. All views must already be bound by init.
     */
    public void setType(ExType exType) {

        mLlOptionBase.setVisibility(GONE);
        mEtInput.setVisibility(VISIBLE);
        mRlClear.setVisibility(GONE);
        mTvTitle.setVisibility(GONE);
        mTvConfirm.setVisibility(GONE);
        mFlConfirmShadow.setVisibility(GONE);
        mLlMessageBase.setVisibility(GONE);

        switch (exType){
            case TITLE:
                mTvTitle.setVisibility(VISIBLE);
                break;
            case MESSAGE:
                mLlMessageBase.setVisibility(VISIBLE);
                break;
            case TITLE_MESSAGE:
                mTvTitle.setVisibility(VISIBLE);
                mLlMessageBase.setVisibility(VISIBLE);
                break;
            case TITLE_MESSAGE_BUTTON:
                mTvTitle.setVisibility(VISIBLE);
                mTvConfirm.setVisibility(VISIBLE);
                mFlConfirmShadow.setVisibility(VISIBLE);
                mLlMessageBase.setVisibility(VISIBLE);
                break;
            case TITLE_OPTION_MESSAGE_BUTTON:
                mTvTitle.setVisibility(VISIBLE);
                mLlOptionBase.setVisibility(VISIBLE);
                mTvConfirm.setVisibility(VISIBLE);
                mFlConfirmShadow.setVisibility(VISIBLE);
                mLlMessageBase.setVisibility(VISIBLE);
                break;
            case BUTTON:
                mTvConfirm.setVisibility(VISIBLE);
                break;
            case TITLE_BUTTON:
                mTvTitle.setVisibility(VISIBLE);
                mTvConfirm.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * set title
     * @param resId resource id
     */
    public void setTitle(int resId) {
        // Only the resource form is remembered in a field; setTitle(String) just writes the view.
        mTitleResId = resId;

        if(mTvTitle != null) {
            mTvTitle.setText(resId);
        }
    }

    /**
     * set title
     * @param text string text
     */
    public void setTitle(String text) {
        if(mTvTitle != null) {
            mTvTitle.setText(text);
        }
    }

    /**
     * set message
     * @param resId resource id
     */
    public void setMessage(int resId) {

        // Normal messages use the g10_a54 colour list, while setErrorMessage writes the same view
        // in s2, so the most recent call decides both the text and the colour.
        mMessageResId = resId;

        if(mTvMessage != null) {

            ColorStateList colorStateList = getResources().getColorStateList(R.color.g10_a54);
            mTvMessage.setTextColor(colorStateList);
            mTvMessage.setText(resId);
        }

    }


    /**
     * set message
     * @param text string text
     */
    public void setMessage(String text) {
        if(mTvMessage != null) {

            ColorStateList colorStateList = getResources().getColorStateList(R.color.g10_a54);
            mTvMessage.setTextColor(colorStateList);
            mTvMessage.setText(text);
        }
    }

    /**
     * set error message
     * @param resId resource id
     */
    public void setErrorMessage(int resId) {

        // Shares mMessageResId with setMessage(int), so the field holds whichever of the two was
        // called last.
        mMessageResId = resId;

        if(mTvMessage != null) {

            ColorStateList colorStateList = getResources().getColorStateList(R.color.s2);
            mTvMessage.setTextColor(colorStateList);
            mTvMessage.setText(resId);
        }

    }


    /**
     * set error message
     * @param text string text
     */
    public void setErrorMessage(String text) {
        if(mTvMessage != null) {

            ColorStateList colorStateList = getResources().getColorStateList(R.color.s2);
            mTvMessage.setTextColor(colorStateList);
            mTvMessage.setText(text);
        }
    }



    /**
     * enable
     * @param enabled true / false
     */
    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        mEtInput.setEnabled(enabled);
        mEtInput.setFocusableInTouchMode(enabled);

        // INVISIBLE keeps the space of the clear parts while disabled. Enabling makes them visible
        // even on an empty field, until the next text change hides the clear area again.
        mRlClear.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mRlClear.setEnabled(enabled);

        mBtnClear.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mBtnClear.setEnabled(enabled);
    }

    /**
     * set option text
     * @param text
     */
    public void setOptionText(String text) {
        mTvOption.setText(text);
    }

    /**
     * get option text
     * @return
     */
    public String getOptionText() {
        return mTvOption.getText().toString();
    }

    /**
     * set option click listener
     * @param listener listener
     */
    public void setOnClickOption(OnClickListener listener) {
        // The listener goes on the option container, so a tap anywhere in that row triggers it;
        // the row is shown only under TITLE_OPTION_MESSAGE_BUTTON.
        mLlOptionBase.setOnClickListener(listener);
    }
    /**
     * set input text
     * @param text
     */
    public void setInputText(String text){
        // Runs the internal watcher, so the clear area follows the new text.
        mEtInput.setText(text);
    }

    /**
     * set button text
     * @param text
     */
    public void setButtonText(String text){
        mTvConfirm.setText(text);
    }

    /**
     * set hint text
     * @param resId
     */
    public void setInputHint(int resId){

        mInputHintResId = resId;

        if(mEtInput != null) {
            mEtInput.setHint(resId);
        }
    }

    /**
     * set hint text
     * @param text
     */
    public void setInputHint(String text){

        mInputHint = text;

        if(mEtInput != null) {
            mEtInput.setHint(text);
        }
    }

    /**
     * set input max length
     * @param value
     */
    public void setInputMaxLength(int value){

        mEtInputMaxLength = value;

        // Replaces all filters on the EditText, including any from XML, with one length limit.
        if(mEtInput != null) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(value);
            mEtInput.setFilters(filterArray);
        }
    }

    /**
     * focusable in touch mode
     * @param focusableInTouchMode true / false
     */
    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {

        // Only the inner EditText and clear button change; super is not called, so this layout's
        // own flag stays as it was. Turning it off hides the button with GONE, whereas setEnabled
        // uses INVISIBLE.
        mEtInput.setFocusableInTouchMode(focusableInTouchMode);



        if(focusableInTouchMode ) {
            mBtnClear.setVisibility(VISIBLE);
        }
        else{
            mBtnClear.setVisibility(GONE);
        }
    }

    /**
     * Exposes the inner EditText; showKeyboard and hideKeyboard reach it through this getter.
     */
    public EditText getEditTextWidget(){
        return mEtInput;
    }

    /**
     * get input text
     * @return
     */
    public String getInputText(){
        return mEtInput.getText().toString();
    }

    /**
     * add input change listener
     * @param listener
     */
    public void addTextChangeListener(TextWatcher listener){
        mEtInput.addTextChangedListener(listener);
    }

    /**
     * set button click listener
     * @param listener
     */
    public void setOnClickConfirmButton(OnClickListener listener)
    {
        mTvConfirm.setOnClickListener(listener);
    }


    /**
     * enable confirm button
     */
    public void setEnabledConfirmButton(boolean enabled)
    {
        // Changes only the enabled flag; visibility remains under setType.
        mTvConfirm.setEnabled(enabled);
    }


}
