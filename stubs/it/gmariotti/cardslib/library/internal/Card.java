/* Stand-in for the cardslib library's Card (not served by any registry here): only what this app calls. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public abstract class Card {
	/** The card's context. */
	protected Context v;
	/** Set by a(boolean); nothing in this app reads it back. */
	protected boolean flag;

	public Card(Context context) {
		v = context;
	}

	public void a(boolean flag) {
		this.flag = flag;
	}
}
