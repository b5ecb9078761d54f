/* Stand-in for the cardslib library's CardWithList (not served by any registry here): only what this app calls. */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
	public CardHeader header;
	public List<ListObject> children;

	public CardWithList(Context context) {
		super(context);
	}

	/** Builds the card: initCard(), then its header and its rows. */
	public void init() {
		initCard();
		header = initCardHeader();
		children = initChildren();
	}

	protected abstract void initCard();

	protected abstract CardHeader initCardHeader();

	protected abstract List<ListObject> initChildren();

	/** The layout each row is inflated from. */
	public abstract int getChildLayoutId();

	/** Fills one row's view with the item. */
	public abstract View setupChildView(ListObject item, View convertView);

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(ListObject item);
	}

	public static class DefaultListObject implements ListObject {
		private OnItemClickListener listener;

		/** A row of parentCard. */
		public DefaultListObject(Card parentCard) {
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return listener;
		}
	}
}
