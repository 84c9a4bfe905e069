/*
 * A simpler variant of the same composite input: a single light layout with a title, the EditText,
 * a clear area and a message line, but no theme, option row or confirm button. init gathers
 * attributes into locals, inflates the layout, binds the views, applies the values over their
 * sentinels and ends with setType, which shows or hides the title and the message. A TextWatcher
 * toggles the clear area by text length, and the clear click empties the field. For hint and max
 * length, init prefers the values held in fields over the XML attributes.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alneza.smartliving3.R;

/**
 * 공통 레이아웃 ( 가공된 EditText )
 *
 */
public class ExEditText2 extends LinearLayout
{

	/**
	 * Chosen by ordinal from the type attribute; a value past TITLE_MESSAGE throws inside the try
	 * block in init, and the type stays BASIC.
	 */
	public enum ExType2{
		BASIC,
		TITLE,
		MESSAGE,
		TITLE_MESSAGE}
	private RelativeLayout mRlClear;

	private TextView mTvTitle;
	private EditText mEtInput;

	private TextView mTvMessage;

	private ExType2 mType = ExType2.BASIC;

	private LinearLayout mLlMessageBase;

	private int mTitleResId = -1;                   //타이틀 리소스 값

	private int mInputHintResId = -1;               //입력란 플레이스홀더 리소스 값
	private String mInputHint = null;               //입력란 플레이스홀더 값

	private int mMessageResId = -1;                 //입력란 아래 메시지 리소스 값

	private int mEtInputMaxLength = -1;             // allow characters in input Edittext


	public ExEditText2(Context context)
	{
		super(context);
		init(context, null, 0, 0);
	}

	public ExEditText2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public ExEditText2(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr, 0);
	}

	public ExEditText2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}


	/**
	 * Called from each constructor. Attributes are read first, then the single layout is inflated
	 * and its views are bound. setType runs last because it touches the views found here.
	 */
	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{

		float paramValue1 = 0;
		Integer paramValue2 = null;
		Integer paramValue3 = null;
		int paramValue4 = -1;
		int paramValue5 = -1;
		int paramValue6 = -1;
		int paramValue7 = -1;

		String paramText1 = null;
		String paramText2 = null;
		String paramText4 = null;

		if (context != null && attrs != null)
		{

			//attributes 정보를 읽어옴
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExEditText2, 0, 0);
			if (typedArray != null && typedArray.length() > 0)
			{

				for (int i = 0; i < typedArray.getIndexCount(); i++)
				{
					try
					{
						int attr = typedArray.getIndex(i);

						switch (attr)
						{
							case R.styleable.ExEditText2_inputTextSize:
								paramValue1 = typedArray.getDimension(attr, 20);
								break;
							case R.styleable.ExEditText2_inputTextColor:
								paramValue2 = typedArray.getColor(attr, 0);
								break;
							case R.styleable.ExEditText2_inputHintTextColor:
								paramValue3 = typedArray.getColor(attr, 0);
								break;
							case R.styleable.ExEditText2_inputText:
								paramText1 = typedArray.getString(attr);
								break;
							case R.styleable.ExEditText2_inputHint:
								paramText2 = typedArray.getString(attr);
								break;
							case R.styleable.ExEditText2_inputMaxLength:
								paramValue4 = typedArray.getInt(attr, 128);
								break;
							case R.styleable.ExEditText2_inputType:
								paramValue5 = typedArray.getInt(attr, 0);
								break;
							case R.styleable.ExEditText2_inputImeOptions:
								paramValue6 = typedArray.getInt(attr, 0);
								break;

							case R.styleable.ExEditText2_exEditText_title:
								paramText4 = typedArray.getString(attr);
								break;
							case R.styleable.ExEditText2_exEditText_type:
								paramValue7 = typedArray.getInt(attr, 0);
								// Example: type value 3 selects TITLE_MESSAGE; value 5 throws
								// ArrayIndexOutOfBoundsException, which the catch prints, keeping
								// the earlier type.
								mType = ExType2.values()[paramValue7];
								break;

							default:
								break;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			typedArray.recycle();
		}

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.ex_edittext2_light, this, true);

		mTvTitle = (TextView) findViewById(R.id.ex_edittext2_title);

		if (mTitleResId != -1)
		{
			mTvTitle.setText(mTitleResId);
		}
		else if (paramText4 != null)
		{
			mTvTitle.setText(paramText4);
		}

		mEtInput = (EditText) findViewById(R.id.ex_edittext2_input);

		if (paramText1 != null)
		{
			mEtInput.setText(paramText1);
		}

		if (paramValue2 != null)
		{
			mEtInput.setTextColor(paramValue2);
		}

		if (paramValue1 != 0)
		{
			// The size from getDimension is already in pixels, so it is applied in pixels to avoid
			// scaling it a second time.
			mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, paramValue1);
		}

		// Hint priority: resource id first, then the stored string, then the inputHint attribute;
		// the first one present wins.
		if (mInputHintResId != -1)
		{
			mEtInput.setHint(mInputHintResId);
		}
		else if (mInputHint != null) // custom
		{
			mEtInput.setHint(mInputHint);
		}
		else if (paramText2 != null) // default param
		{
			mEtInput.setHint(paramText2);
		}

		if (paramValue3 != null)
		{
			mEtInput.setHintTextColor(paramValue3);
		}

		// Length limit priority: the stored field first, then the attribute. Either way setFilters
		// replaces the layout's filters with a single LengthFilter; for example, inputMaxLength 8
		// caps entry at 8 characters.
		if(mEtInputMaxLength != -1)
		{
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(mEtInputMaxLength);
			mEtInput.setFilters(filterArray);
		}
		else if (paramValue4 != -1)
		{
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(paramValue4);
			mEtInput.setFilters(filterArray);
		}

		if (paramValue6 != -1)
		{
			mEtInput.setImeOptions(paramValue6);
		}

		if (paramValue5 != -1)
		{
			mEtInput.setInputType(paramValue5);
		}

		mRlClear = (RelativeLayout) findViewById(R.id.ex_edittext2_clear_button_base);

		mLlMessageBase = (LinearLayout) findViewById(R.id.ex_edittext2_message_base);
		mTvMessage = (TextView) findViewById(R.id.ex_edittext2_message);

		if (mMessageResId != -1)
		{
			mTvMessage.setText(mMessageResId);
		}

		//입력 리스너
		mEtInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Shows the clear area only while the field holds text. It is registered after the
				// attribute text is set, so that text alone does not run it.
				mRlClear.setVisibility(mEtInput.getText().length() == 0 ? View.GONE : View.VISIBLE);
			}
		});

		//취소 리스너
		mRlClear.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Emptying the field runs the watcher above, which hides the clear area.
				mEtInput.setText("");
			}
		});

		// set exType
		setType(mType);

	}


	/**
	 * Focuses the EditText now and asks for the soft keyboard 50 ms later through a posted
	 * runnable; errors in that request are printed and swallowed.
	 */
	public void showKeyboard()
	{

		if (getEditTextWidget() == null)
		{
			return;
		}

		getEditTextWidget().requestFocus();

		// 50ms 정도 지연을 둬서 실행한다.
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.showSoftInput(getEditTextWidget(), InputMethodManager.SHOW_IMPLICIT);
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}

			}
		}, 50);
	}

	/**
	 * Clears focus within this layout and hides the keyboard for the EditText's window token; any
	 * exception is printed and ignored.
	 */
	public void hideKeyboard()
	{

		try
		{
			clearFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getEditTextWidget().getWindowToken(), 0);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

	}


	/**
	 * Resets the title, message base and clear area to GONE and the input to VISIBLE, then shows
	 * the parts for the type; BASIC matches no case and keeps only the input.
	 */
	public void setType(ExType2 exType)
	{

		mEtInput.setVisibility(VISIBLE);
		mRlClear.setVisibility(GONE);
		mTvTitle.setVisibility(GONE);
		mLlMessageBase.setVisibility(GONE);

		switch (exType)
		{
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
		}
	}

	/**
	 * set title
	 * @param resId resource id
	 */
	public void setTitle(int resId)
	{
		// Remembered in a field as well as shown on the title view.
		mTitleResId = resId;

		if (mTvTitle != null)
		{
			mTvTitle.setText(resId);
		}
	}

	/**
	 * set message
	 * @param resId resource id
	 */
	public void setMessage(int resId)
	{

		mMessageResId = resId;

		if (mTvMessage != null)
		{
			// Unlike ExEditText, this method does not set a text colour, so the colour from the
			// layout stays.
			mTvMessage.setText(resId);
		}

	}


	/**
	 * set input text
	 * @param text
	 */
	public void setInputText(String text)
	{
		// Runs the internal watcher, so the clear area tracks the new text.
		mEtInput.setText(text);
	}


	/**
	 * set hint text
	 * @param resId
	 */
	public void setInputHint(int resId)
	{

		mInputHintResId = resId;

		if (mEtInput != null)
		{
			mEtInput.setHint(resId);
		}
	}

	/**
	 * set hint text
	 * @param text
	 */
	public void setInputHint(String text)
	{

		// Kept in mInputHint, which init ranks below a hint resource id but above the attribute.
		mInputHint = text;

		if (mEtInput != null)
		{
			mEtInput.setHint(text);
		}
	}

	/**
	 * set input max length
	 * @param value
	 */
	public void setInputMaxLength(int value)
	{

		// Stored in the field that init checks first, and applied at once by replacing every
		// filter on the EditText.
		mEtInputMaxLength = value;

		if (mEtInput != null)
		{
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
	public void setFocusableInTouchMode(boolean focusableInTouchMode)
	{

		// Toggles the clear area container itself; super is not called, so only the inner views
		// change.
		mEtInput.setFocusableInTouchMode(focusableInTouchMode);

		if (focusableInTouchMode)
		{
			mRlClear.setVisibility(VISIBLE);
		}
		else
		{
			mRlClear.setVisibility(GONE);
		}
	}

	public EditText getEditTextWidget()
	{
		return mEtInput;
	}

	/**
	 * get input text
	 * @return
	 */
	public String getInputText()
	{
		return mEtInput.getText().toString();
	}

	/**
	 * add input change listener
	 * @param listener
	 */
	public void addTextChangeListener(TextWatcher listener)
	{
		mEtInput.addTextChangedListener(listener);
	}

}
