package com.cynetor.stadium.ui.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * ListView adapter over a DisplayDataList. Each item builds its own row view (BaseDataType.create)
 * and rows of the same type are reused through update(item).
 */
public class ListViewAdapter extends BaseAdapter {

    protected Context m_Context;
    protected int m_TypeCount;
    protected DisplayDataList m_Data = new DisplayDataList(null);
    // The item class each row view was built for: items of different classes may share a type
    // (e.g. a placeholder and the real row), and a row only refills items of its own class.
    protected WeakHashMap<View, Class<?>> m_RowItemClasses = new WeakHashMap<View, Class<?>>();

    /**
     * typeCount must be greater than every BaseDataType.getType() the list will hold.
     */
    public ListViewAdapter(Context context, int typeCount) {
        m_Context = context;
        m_TypeCount = typeCount;
    }

    /**
     * Takes the list itself (not a copy) and redraws the rows.
     */
    public void Update(DisplayDataList data) {
        m_Data = (data != null ? data : new DisplayDataList(null));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_Data.size();
    }

    @Override
    public Object getItem(int position) {
        return m_Data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(m_TypeCount, 1);
    }

    @Override
    public int getItemViewType(int position) {
        return m_Data.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseDataType item = m_Data.get(position);

        // A recycled row built for the same item class is refilled; otherwise the item builds a new one.
        ListItemInterface itemView = null;
        if (convertView instanceof ListItemInterface && m_RowItemClasses.get(convertView) == item.getClass()) {
            itemView = (ListItemInterface) convertView;
        }
        if (itemView == null) {
            itemView = item.create(m_Context, m_Data.m_Listener);
            m_RowItemClasses.put(itemView.getView(), item.getClass());
        }

        itemView.update(item);
        return itemView.getView();
    }

    /**
     * The rows of a list and the click listener their views are given.
     */
    public static class DisplayDataList extends ArrayList<BaseDataType> {
        private static final long serialVersionUID = 1L;

        public View.OnClickListener m_Listener;

        public DisplayDataList(View.OnClickListener listener) {
            super();
            m_Listener = listener;
        }
    }

    /**
     * One row's data. getType() picks the recycling pool, so rows of one type must share a view
     * class.
     */
    public static abstract class BaseDataType {
        public abstract ListItemInterface create(Context context, View.OnClickListener listener);

        public abstract int getType();
    }

    public interface ListItemInterface {
        View getView();

        void update(BaseDataType data);
    }

    /**
     * Base row view: full width, m_ContentHeight (design units) tall. m_Listener is only kept;
     * subclasses decide which views it goes on.
     */
    public static class ListItemView extends BaseView implements ListItemInterface {
        protected int m_ContentHeight = 0;
        protected View.OnClickListener m_Listener = null;

        public ListItemView(Context context) {
            super(context);
        }

        public ListItemView(Context context, int contentHeight) {
            this(context);
            m_ContentHeight = contentHeight;
        }

        public ListItemView(Context context, View.OnClickListener listener) {
            this(context);
            m_Listener = listener;
        }

        public ListItemView(Context context, int contentHeight, View.OnClickListener listener) {
            this(context);
            m_ContentHeight = contentHeight;
            m_Listener = listener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

            super.onMeasure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY));
        }

        @Override
        protected void doLayout(int width, int height) {
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void update(BaseDataType data) {
        }
    }

    /**
     * Empty row of a given height, transparent unless a colour is given.
     */
    public static class SpacingListItemView extends ListItemView {

        public SpacingListItemView(Context context) {
            super(context);
        }

        @Override
        public void update(BaseDataType data) {
            if (data instanceof Item) {
                Item item = (Item) data;
                m_ContentHeight = item.m_Height;
                setBackgroundColor(item.m_Color);
                requestLayout();
            }
        }

        public static class Item extends BaseDataType {
            public int m_Height;
            public int m_Color;

            public Item(int height) {
                this(height, 0x00000000);
            }

            public Item(int height, int color) {
                m_Height = height;
                m_Color = color;
            }

            @Override
            public ListItemInterface create(Context context, View.OnClickListener listener) {
                return new SpacingListItemView(context);
            }

            @Override
            public int getType() {
                return 1;
            }
        }
    }
}
