/* Stand-in for the cardslib library's CardViewNative (not served by any registry here): a layout view that shows
 * its card's header, then one row for each child, a tap on a row calling that row's listener. */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		CardWithList list = (CardWithList) card;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (list.header != null) {
			View header = inflater.inflate(list.header.layoutId, this, false);
			list.header.setupInnerViewElements(header);
			addView(header);
		}
		for (final CardWithList.ListObject item : list.children) {
			View row = list.setupChildView(item, inflater.inflate(list.getChildLayoutId(), this, false));
			row.setOnClickListener(view -> {
				if (item.getOnItemClickListener() != null) {
					item.getOnItemClickListener().onItemClick(item);
				}
			});
			addView(row);
		}
	}

	/** Replaces the card shown. */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
