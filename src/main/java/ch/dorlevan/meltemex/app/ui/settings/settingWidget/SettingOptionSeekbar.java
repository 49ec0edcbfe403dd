/*
 * Settings row with a seek bar and a value label. Progress counts steps, and the real value is
 * progress * stepValue + minValue, as computed by scaleValue. Dragging updates the label on every
 * progress change but reports the value through the SeekValueListener only when the touch is
 * released. setValueListener reads the stored value and positions the bar, so the format should be
 * set before it.
 */
package ch.dorlevan.meltemex.app.ui.settings.settingWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import app.styles.StyleableAttributes;

import java.util.Objects;

import pe.com.claro.qoe.selfcare.R;

public class SettingOptionSeekbar extends SettingOptionBase {
    public TextView valueView;
    public String format = "%d";
    public SeekBar seekBar;
    public SeekValueListener valueListener;
    public int minValue = 0;
    public int stepValue = 1;

    public SettingOptionSeekbar(Context context, boolean secondRow) {
        super(context, secondRow);
    }

    public SettingOptionSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SettingOptionSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initChildViews() {
        this.valueView = (TextView) this.selectableRow.findViewById(R.id.setting_option_seekbar_value);
        this.seekBar = (SeekBar) this.selectableRow.findViewById(R.id.setting_option_seekbar);
        int min = 0;
        int max = 0;

        // The argument is an instance of the empty SeekBarChangeListener interface; the actual
        // handling is in the SeekBar listener that setSeekBarListener builds.
        setSeekBarListener(new SeekBarChangeListener() {
        });

        if (this.attributeSet != null) {
            TypedArray a = this.context.getTheme().obtainStyledAttributes(this.attributeSet, getStyleable(), 0, 0);
            try{
                this.valueView.setText(String.valueOf(a.getInt(getStyleableSeekBarValue(), 0)));
                this.seekBar.setProgress(a.getInt(getStyleableSeekBarValue(), 0));

                String format = a.getString(getStyleableSeekBarStringFormat());
                if (format != null && !format.isEmpty()) {
                    this.format  = format;
                }

                min = a.getInt(getStyleableSeekBarMin(), 0);
                max = a.getInt(getStyleableSeekBarMax() - this.minValue, 100 - this.minValue);
                int step = a.getInt(getStyleableSeekBarStep(), 1);

                this.minValue = min;
                this.stepValue = step;

                // The bar counts steps, not values. With min 0, max 100 and step 5, its max
                // progress is 20, and integer division drops any partial last step.
                this.seekBar.setMax((max - min) / step);

            } finally {
                a.recycle();
            }
        }
    }

    private void setSettingSeekBarValue(int value) {
        this.valueView.setText(String.format(this.format, value));

        // Reverse of scaleValue, using integer division. With minValue 10 and stepValue 5, a value
        // of 37 gives progress 5, which scales back to 35 while the label still shows 37.
        this.seekBar.setProgress((value - minValue) / stepValue);
    }

    /**
     * Converts step progress to the real value; with stepValue 5 and minValue 10, progress 4 gives
     * 30.
     */
    public static int scaleValue(SettingOptionSeekbar optionSeekbar, int value) {
        return (value * optionSeekbar.stepValue )+ optionSeekbar.minValue;
    }

    @Override
    public int[] getStyleable() {
        return StyleableAttributes.indicatorFullAttributes;
    }

    public int getLayout() {
        return R.layout.setting_option_seekbar;
    }

    @Override
    public int getStyleableTitle() {
        return 6;
    }

    @Override
    public int getStyleableDescription() {
        return 0;
    }

    public int getStyleableSeekBarValue() {
        return 5;
    }

    public int getStyleableSeekBarStringFormat() {
        return 4;
    }

    public int getStyleableSeekBarMin() {
        return 2;
    }

    public int getStyleableSeekBarMax() {
        return 1;
    }

    public int getStyleableSeekBarStep() {
        return 3;
    }

    public interface SeekValueListener {
        void onValueChanged(int value);
        int getValue();
    }

    public interface SeekBarChangeListener {
    }

    public void setValueListener(SeekValueListener valueListener) {
        this.valueListener = valueListener;
        this.setSettingSeekBarValue(valueListener.getValue());
    }

    public void setSeekBarListener(final SeekBarChangeListener listener) {
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the scaled value for every progress change, whether it comes from the user
                // or from setProgress, without storing it.
                valueView.setText(String.format(format, scaleValue(SettingOptionSeekbar.this, progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only here is the value handed on to be stored, so valueListener must have been
                // set through setValueListener before the first drag ends.
                SettingOptionSeekbar.this.valueListener.onValueChanged(scaleValue(SettingOptionSeekbar.this, seekBar.getProgress()));
                scaleValue(SettingOptionSeekbar.this, seekBar.getProgress());
                Objects.requireNonNull(listener);
            }
        });
    }

    /**
     * Affects only later label updates; the text already shown keeps its old format until the
     * value next changes.
     */
    public void setSettingSeekBarFormat(String format) {
        this.format = format;
    }
}
