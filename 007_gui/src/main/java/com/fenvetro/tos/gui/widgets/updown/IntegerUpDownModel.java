/*
 * Holds a bounded int for an up/down widget. Parsed text and Number input are clamped to [minimum,
 * maximum], and extent steps apply only when they land in range. Each accepted change passes
 * through setValue, which stores the value and fires fireUpDownChanged.
 */
package com.fenvetro.tos.gui.widgets.updown;

public class IntegerUpDownModel extends AUpDownModel<Integer, Number, String, Integer> {

	protected int extent;
	protected int minimum;
	protected int maximum;
	private int value;

	public IntegerUpDownModel(int extent, int min, int max, int initial) {
		this.extent = extent;
		minimum = min;
		maximum = max;
		value = initial;
		if (value < minimum || value > maximum) {
		    throw new IllegalArgumentException("Must be minimum <= value <= maximum");
        }
	}

	public Integer getInternalValue() {
		return value;
	}

	public String getEditingValue() {
		return Integer.toString(value);
	}

	public Object getRenderingValue() {
		return Integer.toString(value);
	}

	public void setInternalValue(Number obj) {
		if (obj == null) {
			return;
		} else {
			// intValue narrows before clamping, so 7.9 becomes 7, and a Long beyond int range is
			// narrowed before the bounds are compared.
			setIfValid(obj.intValue());
		}
	}

	public void setEditingValue(String obj) {
		String s = obj.trim();
		if (s.length() == 0) {
			// Blank text selects the allowed value nearest zero, clamped into the bounds.
			setValue(0 < minimum ? minimum : (0 > maximum ? maximum : 0));
		} else {
			try {
				setIfValid(Integer.parseInt(s));
			} catch (NumberFormatException e) {
				// unparsable input leaves the value unchanged
			}
		}
	}

	private void setIfValid(int val) {
		if (val < minimum) {
			setValue(minimum);
        } else if (val > maximum) {
			setValue(maximum);
        } else {
			setValue(val);
        }
	}

	public void increaseValue() {
		int result = value + extent;
		// The result > value test also catches int overflow. With value Integer.MAX_VALUE - 1 and
		// extent 5, the sum wraps negative and the step is refused.
		if (result > value && result <= maximum) {
			setValue(result);
		}
	}

	public void decreaseValue() {
		int result = value - extent;
		if (result < value && result >= minimum) {
			setValue(result);
		}
	}

	protected void setValue(int result) {
		value = result;
		fireUpDownChanged();
	}

	public void setMinimum(Integer min) {
		minimum = min.intValue();
	}

	public void setMaximum(Integer max) {
		maximum = max.intValue();
	}

	public void setExtent(Integer extent) {
		this.extent = extent.intValue();
	}

	public Integer getMinimum() {
		return minimum;
	}

	public Integer getMaximum() {
		return maximum;
	}

	public Integer getExtent() {
		return extent;
	}

}
