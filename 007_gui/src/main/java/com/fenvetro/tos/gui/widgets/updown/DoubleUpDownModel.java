/*
 * Holds a bounded double for an up/down widget. Text edits and Number input are clamped into
 * [minimum, maximum]. increaseValue and decreaseValue move by extent only when the step lands in
 * range. Every accepted change goes through setValue, which stores the value and calls
 * fireUpDownChanged.
 */
package com.fenvetro.tos.gui.widgets.updown;

public class DoubleUpDownModel extends AUpDownModel<Double, Number, String, Double> {

    protected double extent;
    protected double minimum;
    protected double maximum;
    private double value;

    public DoubleUpDownModel(double extent, double min, double max, double initial) {
		this.extent = extent;
		minimum = min;
		maximum = max;
		value = initial;
		// Only the initial value is checked here; later setMinimum or setMaximum calls store the
		// new bound without rechecking the current value.
		if (value < minimum || value > maximum) {
		    throw new IllegalArgumentException("Must be minimum <= value <= maximum");
        }
	}

    public double getValue() {
        return value;
    }

	public Double getInternalValue() {
		return value;
	}

	public String getEditingValue() {
		return Double.toString(value);
	}

	public Object getRenderingValue() {
		return Double.toString(value);
	}

	public void setInternalValue(Number obj) {
	    if (obj == null) {
	        return;
	    } else {
	        setIfValid(obj.doubleValue());
	    }
	}

	public void setEditingValue(String obj) {
		String s = obj.trim();
		if (s.length() == 0) {
			// Blank text picks the allowed value nearest zero: bounds 5..10 give 5, bounds -10..-3
			// give -3, and bounds -1..1 give 0.
			setValue(0 < minimum ? minimum : (0 > maximum ? maximum : 0));
		} else {
			try {
				setIfValid(Double.parseDouble(s));
			} catch (NumberFormatException e) {
				// unparsable input leaves the value unchanged
			}
		}
	}

    protected void setIfValid(double val) {
        if (val < minimum) {
            setValue(minimum);
        } else if (val > maximum) {
            setValue(maximum);
        } else {
            setValue(val);
        }
	}

	public void increaseValue() {
		double result = value + extent;
		// The result > value test refuses a zero or negative extent, and a step that adds too
		// little to change a large double. A step past maximum is refused rather than clamped:
		// value 9.5, extent 1 and maximum 10 leave the value at 9.5.
		if (result > value && result <= maximum) {
			setValue(result);
		}
	}

	public void decreaseValue() {
		double result = value - extent;
		if (result < value && result >= minimum) {
			setValue(result);
		}
	}

	protected void setValue(double result) {
		value = result;
		fireUpDownChanged();
	}

	public void setMinimum(Double min) {
		minimum = min.doubleValue();
	}

	public void setMaximum(Double max) {
		maximum = max.doubleValue();
	}

	public void setExtent(Double extent) {
		this.extent = extent;
	}

	public Double getMinimum() {
		return minimum;
	}

	public Double getMaximum() {
		return maximum;
	}

	public Double getExtent() {
		return extent;
	}

}
