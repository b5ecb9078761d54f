/* Stand-in for the cardslib library's Card (not served by any registry here): only what this app calls. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public abstract class Card {
	/** The card's context. */
	protected Context mContext;

	public Card(Context context) {
		mContext = context;
	}

	/** A setting of the library's card that nothing in this app depends on. */
	public void a(boolean flag) {
	}
}
