package com.ralrivo.khoirumah;

/** Told which adapter position was tapped. */
public interface ItemClickListener
{
	void onItemClick(int position);
}
