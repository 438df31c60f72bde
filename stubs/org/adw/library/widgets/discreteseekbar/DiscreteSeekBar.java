/* Stand-in for DiscreteSeekBar (org.adw.library.widgets.discreteseekbar), which no registry
 * serves: a platform SeekBar (range 0..100 by default, or the XML attributes dsb_min, dsb_max
 * and dsb_value if present) that reports to an OnProgressChangeListener. The value shown by the
 * library's bubble indicator (the NumericTransformer's result) is set as the view's state
 * description. */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Unlike the library's widget, which draws its own track, thumb and value bubble, this stub is a
 * platform SeekBar.
 */
public class DiscreteSeekBar extends SeekBar {

    private OnProgressChangeListener listener;
    private NumericTransformer transformer;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int min = 0;
        int max = 100;
        int value = 0;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("dsb_min".equals(name)) {
                    min = attrs.getAttributeIntValue(i, min);
                } else if ("dsb_max".equals(name)) {
                    max = attrs.getAttributeIntValue(i, max);
                } else if ("dsb_value".equals(name)) {
                    value = attrs.getAttributeIntValue(i, value);
                }
            }
        }
        setMax(max);
        setMin(min);
        setProgress(value);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showIndicatorValue();
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        showIndicatorValue();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The library shows this transformed value in a floating bubble while dragging; this stub only
     * sets it as the state description.
     */
    private void showIndicatorValue() {
        int progress = getProgress();
        int shown = transformer != null ? transformer.transform(progress) : progress;
        setStateDescription(String.valueOf(shown));
    }

    public abstract static class NumericTransformer {
        public abstract int transform(int value);
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }
}
