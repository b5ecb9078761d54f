/* Stand-in for the cardslib library's CardHeader (not served by any registry here): only what this app calls. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public abstract class CardHeader {
	/** The header's title. */
	public String mTitle;
	public final int layoutId;

	public CardHeader(Context context, int layoutId) {
		this.layoutId = layoutId;
	}

	/** Fills the view inflated from layoutId. */
	public abstract void setupInnerViewElements(View view);
}
