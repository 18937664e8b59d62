/*
 * JSlider over values of type T, which subclasses map to and from the slider's int scale. It is
 * labelled at 1, 2, 3 and 5 times powers of ten, plus the bounds and any prioritized values. Every
 * bound change rebuilds the label list before the new bound is applied, and the label table is
 * built from that list. setValue(T) remembers the requested value, so when a subclass allows
 * out-of-range values the knob is pinned to a bound while getCurrentValue still reports the real
 * value.
 */
package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.util.UIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSlider;

public abstract class PseudoLogarithmicSlider<T> extends JSlider {

    /**
     * Sorted label positions without duplicates, from the last updateLabels call. getLabels hands
     * out this list itself.
     */
    protected final List<Integer> labels = new ArrayList<Integer>();
    protected final List<Integer> prioritizedLabels = new ArrayList<Integer>();

    private boolean valueLessMin;
    private boolean valueGreaterMax;
    private T realValue;

    /**
     * UIManager looks up the delegate under this key instead of the standard slider key, so the
     * look and feel defaults need an entry for it.
     */
    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    protected PseudoLogarithmicSlider(T min, T max) {
        setMaximum(max);
        setMinimum(min);

        setPaintLabels(true);
        setPaintTicks(true);
        setSnapToTicks(true);
    }

    protected abstract int convertValueToInt(T value);

    protected abstract T convertIntToValue(int value);

    public void setMinimum(T min) {
        setMinimum(convertValueToInt(min));
    }

    public void setMaximum(T max) {
        setMaximum(convertValueToInt(max));
    }

    /**
     * While a flag says the last value was pinned to a bound, the slider's int holds that bound,
     * so the stored realValue is returned instead.
     */
    public T getCurrentValue() {
        return valueLessMin || valueGreaterMax ? realValue : convertIntToValue(getValue());
    }

    /**
     * realValue is stored even when setValue(int) ignores the converted number because it is out
     * of range and not allowed.
     */
    public void setValue(T value) {
        boolean needRepaint = value.equals(realValue);        // if we set outrange value and then change max borders, 
        realValue = value;                                    // value may become inside range
        setValue(convertValueToInt(realValue));
        if (needRepaint)
            repaint();                                        // force update drawing and hightliting if outRange-param changed
    }

    /**
     * Example: if the starting power from UIUtil.getDegree(min) is 1 and the range is 1 to 100,
     * the loop adds 1, 2, 3, 5, 10, 20, 30, 50 and stops at pow 100, then max adds 100. The
     * TreeSet sorts the values and drops duplicates, such as a prioritized value that is already
     * present.
     */
    public void updateLabels(int min, int max) {
        labels.clear();
        Collection<Integer> labelsSet = new TreeSet<Integer>();
        addInBounds(min, labelsSet, min, max);
        for (int pow = (int) Math.pow(10, UIUtil.getDegree(min)); pow < max; pow *= 10) {
            addInBounds(1 * pow, labelsSet, min, max);
            addInBounds(2 * pow, labelsSet, min, max);
            addInBounds(3 * pow, labelsSet, min, max);
            addInBounds(5 * pow, labelsSet, min, max);
        }
        addInBounds(max, labelsSet, min, max);
        for (int i : prioritizedLabels)
            addInBounds(i, labelsSet, min, max);
        labels.addAll(labelsSet);
        // The override below ignores these arguments and builds one label for each entry of
        // labels.
        setLabelTable(createStandardLabels(10, getMinimum()));
    }

    /**
     * Replaces the prioritized set rather than extending it, then rebuilds labels for the current
     * range; values outside the range are dropped.
     */
    public void addPrioritizedLabels(int... labels) {
        prioritizedLabels.clear();
        for (int i : labels)
            prioritizedLabels.add(i);
        updateLabels(getMinimum(), getMaximum());
    }

    public boolean drawRectangle() {
        return true;
    }

    protected static void addInBounds(double value, Collection<Integer> labelsSet, int min, int max) {
        if (value >= min && value <= max) {
            labelsSet.add((int) value);
        }
    }

    public List<Integer> getLabels() {
        return labels;
    }

    /**
     * Creates a JLabel with a 2-pixel side border for each value in labels, keyed by the value,
     * with text from formatLabel. increment and start are not used.
     */
    public Hashtable createStandardLabels(int increment, int start) {
        Hashtable<Integer, JLabel> result = new Hashtable<Integer, JLabel>();

        for (Integer label : labels) {
            JLabel jLabel = new JLabel(formatLabel(label));
            jLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            result.put(label, jLabel);
        }

        return result;
    }

    protected String formatLabel(int value) {
        return Integer.toString(value);
    }

    /**
     * updateLabels runs before super.setMaximum, so it is given the new maximum explicitly instead
     * of reading it back.
     */
    @Override
    public void setMaximum(int maximum) {
        if (maximum != getMaximum())
            updateLabels(getMinimum(), maximum);
        super.setMaximum(maximum);
    }

    @Override
    public void setMinimum(int minimum) {
        if (minimum != getMinimum())
            updateLabels(minimum, getMaximum());
        super.setMinimum(minimum);
    }

    /**
     * An out-of-range n is dropped silently unless outOfRangeAllowed returns true. When allowed, n
     * is pinned to the nearer bound and a flag records which bound. Example: with a range of 10 to
     * 100, n = 5 sets valueLessMin and the slider shows 10.
     */
    @Override
    public void setValue(int n) {
        boolean lessMin = n < getMinimum();
        boolean greaterMax = n > getMaximum();
        if (!lessMin && !greaterMax || outOfRangeAllowed()) {
            if (lessMin) {
                valueLessMin = true;
                valueGreaterMax = false;
                n = getMinimum();
            } else if (greaterMax) {
                valueLessMin = false;
                valueGreaterMax = true;
                n = getMaximum();
            } else {
                valueLessMin = false;
                valueGreaterMax = false;
            }
            super.setValue(n);
        }
    }

    protected boolean outOfRangeAllowed() {
        return false;
    }

    public boolean isValueGreaterMax() {
        return valueGreaterMax;
    }

    public boolean isValueLessMin() {
        return valueLessMin;
    }

    /**
     * Bounds rank 3. Prioritized values rank 2, as do values whose integer quotient by the
     * starting power is 5; with a power of 10, values 50 to 59 qualify but 500 does not.
     * Everything else ranks 0.
     */
    public int getPriority(int labelValue) {
        if (labelValue == getMinimum() || labelValue == getMaximum()) {
            return 3;
        }
        if (prioritizedLabels.contains(labelValue))
            return 2;
        int pow = (int) Math.pow(10, UIUtil.getDegree(getMinimum()));

        switch (labelValue / pow) {
            case 5: return 2;
        }
        return 0;
    }

    public static final String UI_CLASS_ID = "LogarithmicSliderUI";
}
