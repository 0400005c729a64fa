/*
 * Lets the user pick an integer within a configured range by dragging a slider in a dialog. The
 * constructor reads the range, labels, visibility flags and default from XML attributes.
 * onCreateDialogView loads the stored value and maps it onto the slider's zero-based progress.
 * onProgressChanged tracks the slider position as an offset from the minimum. onDialogClosed lets
 * the change listener veto before the value is kept and persisted, and getSummary formats the
 * summary text with the stored value.
 */
package com.soltenia.preference;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltenia.glu.R;

public final class SeekBarPreference 
       extends DialogPreference 
       implements SeekBar.OnSeekBarChangeListener 
{
  private final int mMinValue;
  private final int mMaxValue;
  private final String mMinValueLabel;
  private final String mMaxValueLabel;
  private final boolean mHideLabels;
  private final boolean mShowCurrentValue;
  private int mValue;
  private final int mDefaultValue;

  private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";

  private SeekBar mSeekBar;
  private TextView mValueText;
  
  private int mCurrentSeekBarValue;
  
  public SeekBarPreference(Context context, AttributeSet attrs) { 
    super(context,attrs); 

    // Custom attributes are read with a null namespace, so they are written without a prefix in
    // XML; the range defaults to 0 through 100.
    mMinValue = attrs.getAttributeIntValue(null,"minValue",0);
    mMaxValue = attrs.getAttributeIntValue(null,"maxValue",100);
    
    // Each label is a string resource if the attribute references one; otherwise it is the numeric
    // bound as text.
    mMinValueLabel = getLabel(context,attrs,null,"minValueLabel",
        Integer.toString(mMinValue));
    mMaxValueLabel = getLabel(context,attrs,null,"maxValueLabel",
        Integer.toString(mMaxValue));
    
    mHideLabels = attrs.getAttributeBooleanValue(null,"hideLabels",false);
    
    mShowCurrentValue = 
        attrs.getAttributeBooleanValue(null,"showCurrentValue",true);
    
    // Read from the android namespace and used whenever nothing is persisted yet; falls back to
    // 50.
    mDefaultValue = 
        attrs.getAttributeIntValue(ANDROID_NS,"defaultValue",50);
  }

  @Override 
  protected View onCreateDialogView() {
    // The dialog always starts from the stored value, not from the last slider position.
    mValue = getPersistedInt(mDefaultValue);
    
    LayoutInflater inflater = (LayoutInflater) 
        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.dialog_slider,null);
    
    TextView minLabel = (TextView) view.findViewById(R.id.min_value);
    TextView maxLabel = (TextView) view.findViewById(R.id.max_value);

    minLabel.setText(mMinValueLabel);
    maxLabel.setText(mMaxValueLabel);
    
    minLabel.setVisibility((mHideLabels) ? View.GONE : View.VISIBLE);
    maxLabel.setVisibility((mHideLabels) ? View.GONE : View.VISIBLE);
    
    mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
    // SeekBar progress starts at zero, so the range is shifted: with min 10 and max 60 the bar max
    // is 50, and a value of 25 gives progress 15.
    mSeekBar.setMax(mMaxValue - mMinValue);
    mSeekBar.setProgress(mValue - mMinValue);
    mSeekBar.setOnSeekBarChangeListener(this);
    
    mValueText = (TextView) view.findViewById(R.id.current_value);
    mValueText.setText(Integer.toString(mValue));
    if (mHideLabels) {
      mValueText.setVisibility(
          (mHideLabels) ? View.GONE : View.INVISIBLE);
    } else {
      mValueText.setVisibility(
          (mShowCurrentValue) ? View.VISIBLE : View.INVISIBLE);                
    }

    return view;
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    
    if (positiveResult) {
      boolean veto = false;
      Preference.OnPreferenceChangeListener l = getOnPreferenceChangeListener();
      if (l != null) {
        // A listener returning false vetoes the change, so the value is neither kept nor
        // persisted.
        veto = !l.onPreferenceChange(this,mCurrentSeekBarValue);
      }
      if (!veto) {
        mValue = mCurrentSeekBarValue;
        if (shouldPersist()) {
          persistInt(mValue);
        }
        // Tells the framework the preference changed so its displayed summary is refreshed.
        notifyChanged();
      }
    }
  }
  
  @Override
  public CharSequence getSummary() {
    // The summary must be set and acts as a format string: a summary of "%d km" with a stored
    // value of 40 gives "40 km".
    String summary = super.getSummary().toString();
    int value = getPersistedInt(mDefaultValue);
    return String.format(summary,value);
  }

  public void setValue(int newValue) {
    if (newValue < mMinValue && newValue > mMaxValue) {
      throw new IllegalArgumentException(
        "Argument newValue (" + newValue + 
        ") out of range [" + mMinValue + " - " + mMaxValue + "]");
    }
    
    mValue = newValue;
    if (shouldPersist()) {
      persistInt(mValue);
    }
    
    // notify if value depends upon this preference
    notifyChanged();
  }
  
  public int getValue() {
    try {
      // Reloads from storage when persistent; a non-integer value stored under the same key raises
      // ClassCastException, and the default is used instead.
      if (isPersistent()) {
        mValue = getPersistedInt(mDefaultValue);
      }
    }
    catch (ClassCastException performed) {
      mValue = mDefaultValue;
    }    
    return mValue;
  }

  public void onStartTrackingTouch(SeekBar seek) { 
  }
  
  public void onStopTrackingTouch(SeekBar seek) {
  }

  public void onProgressChanged(SeekBar seek,int value,boolean fromTouch) {
    // Converts progress back to a value by adding the minimum: progress 15 with min 10 gives 25.
    mCurrentSeekBarValue = mMinValue + value;
    mValueText.setText(Integer.toString(mCurrentSeekBarValue));
  }

  private String getLabel(Context ctx,
                          AttributeSet attrs,
                          String namespaceURI,
                          String attributeName,
                          String defaultValue) {
    // A result of 0 means the attribute is absent or is not a resource reference; then the default
    // is returned.
    int labelID = 
      attrs.getAttributeResourceValue(namespaceURI,attributeName,0);
    if (labelID != 0) {
      try {
        defaultValue = ctx.getResources().getString(labelID);
        return defaultValue;
      }
      catch (Resources.NotFoundException ignored) {
        // fall through - label stays
      }
    }
    attrs.getAttributeValue(namespaceURI,attributeName);
    return defaultValue;
  }
}
