package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.view.View;

import adapter.ItemViewHolder;

@SuppressLint("ViewConstructor")
public class ViewHolderBase extends ItemViewHolder implements ToggleListener {
	public ViewHolderBase(View itemView) {
		super(itemView);
	}
}
