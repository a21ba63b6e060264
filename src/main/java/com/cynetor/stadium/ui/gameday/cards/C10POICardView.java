package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.ui.gameday.CardView;

/**
 * "Points Of Interest" card - #10
 */
public class C10POICardView extends DummyCardView {

    /**
     * Returns new instance of the Card View
     * @param context
     * @param sourceItem
     * @return
     */
    public static CardView createInstance(Context context, Object sourceItem) {
        // The source item is ignored. Every instance is the same placeholder card.
        return new C10POICardView(context);
    }

    /**
     * Constructs new instance of the card view
     * @param context
     */
    public C10POICardView(Context context) {
        // A placeholder card with a fixed title, passing card number 10 to DummyCardView.
        super(context, "Points Of Interest", 10);
    }
}
