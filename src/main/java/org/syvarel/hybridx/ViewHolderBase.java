/*
 * Wraps an item view as a SmartRefreshLayout SimpleComponent and passes each ToggleListener toggle
 * to setNoMoreData, returning its result.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.view.View;

import com.scwang.smart.refresh.layout.simple.SimpleComponent;

@SuppressLint("ViewConstructor")
public class ViewHolderBase extends SimpleComponent implements ToggleListener {
	public ViewHolderBase(View itemView) {
		super(itemView);
	}

	@Override
	public boolean onToggled(boolean on) {
		return setNoMoreData(on);
	}
}
