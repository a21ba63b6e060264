package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.ui.gameday.CardView;

/**
 * "Live" card - #11
 */
public class C11LiveCardView extends DummyCardView {

    /**
     * Returns new instance of the Card View
     * @param context
     * @param sourceItem
     * @return
     */
    public static CardView createInstance(Context context, Object sourceItem) {
        // The source item is ignored. Every instance is the same placeholder card.
        return new C11LiveCardView(context);
    }

    /**
     * Constructs new instance of the card view
     * @param context
     */
    public C11LiveCardView(Context context) {
        // A placeholder card with a fixed title, passing card number 11 to DummyCardView.
        super(context, "Live", 11);
    }
}
