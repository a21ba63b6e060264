package com.cynetor.stadium.ui.home;

import android.content.Context;

import com.valrorio.meridian.search.LocalSearch;

import java.util.ArrayList;

/**
 * The "around me" home widget: places near the user, found by Meridian searches.
 */
public class HomeAroundMeWidget extends HomePanelWidget {

	public HomeAroundMeWidget(Context context) {
		super(context);
	}

	/**
	 * One Meridian search run for the widget.
	 */
	public static class AroundMeSearch {
		protected LocalSearch m_Search;

		public AroundMeSearch(LocalSearch search) {
			m_Search = search;
		}

		public void cancel() {
			if (m_Search != null) {
				m_Search.cancel();
			}
		}

		/**
		 * The searches running together; cancel() stops them all.
		 */
		public static class SearchList extends ArrayList<AroundMeSearch> {
			private static final long serialVersionUID = 1L;

			public void cancel() {
				for (AroundMeSearch search : this) {
					search.cancel();
				}
				clear();
			}
		}
	}
}
