/*
 * Declares a model for one value with internal, editing and rendering forms, stepped up or down
 * within minimum and maximum bounds and an extent, with listener registration.
 */
package com.fenvetro.tos.gui.widgets.updown;

public interface UpDownModel<I, ISET, ED, EX> {
	
	public I getInternalValue();
	
	public ED getEditingValue();
	
	public Object getRenderingValue();
	
	public void setInternalValue(ISET value);
	
	public void setEditingValue(ED value);
	
	public void increaseValue();
	
	public void decreaseValue();
	
	public void setMinimum(I minimum);
	
	public void setMaximum(I maximum);
	
	public void setExtent(EX extent);
	
	public I getMinimum();
	
	public I getMaximum();
	
	public EX getExtent();
	
	public void addListener(UpDownListener listener);
	
	public void removeListener(UpDownListener listener);
}
