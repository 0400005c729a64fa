/*
 * Contract for an indicator that tracks a ViewFlow's view switches and scroll offsets.
 */
package com.soltenia.speedx.widget;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	void setViewFlow(ViewFlow view);
	
	void onScrolled(int h, int v, int oldh, int oldv);
	
}
