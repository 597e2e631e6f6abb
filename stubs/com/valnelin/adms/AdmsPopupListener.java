package com.valnelin.adms;

/**
 * Stand-in for the maker's ad manager's popup listener.
 */
public interface AdmsPopupListener {
	void onPopuoFailed();

	void onPopuoFinish();

	void onPopuoOpen();

	void onPopuoClosed();
}
