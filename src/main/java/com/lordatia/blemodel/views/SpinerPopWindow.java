/*
 * A focusable dropdown that lists SpinnerItem texts under an anchor and reports the tapped item.
 * setData replaces the shared mItems list, records the highlighted position and refreshes
 * MyAdapter, which draws each row from mItems and marks the one at mSelectedPos. A tap passes the
 * item at that position to the listener, then closes the window. initView runs in the constructor,
 * so the list and adapter exist before any setData call.
 */
package com.lordatia.blemodel.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    private Context mContext;
    private ListView mListView;
    private LayoutInflater mInflater;
    /**
     * setData copies the caller's items into this list, so later changes to the caller's list do
     * not change the rows shown.
     */
    List<SpinnerItem> mItems = new ArrayList<>();

    private OnSpinnerItemListener mOnSpinnerItemListener;
    private MyAdapter mAdapter;
    // 当前选中位置
    private int mSelectedPos = 0;

    public SpinerPopWindow(Context context, OnSpinnerItemListener spinnerItemListener) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOnSpinnerItemListener = spinnerItemListener;
        initView();
    }

    public void setData(List<SpinnerItem> list, int selectPos) {
        mItems.clear();
        if (list != null) {
            mItems.addAll(list);
        }
        // setSelection scrolls so that position is visible; -1 is skipped because it is not a
        // valid position.
        if (mListView != null && selectPos != -1) {
            mListView.setSelection(selectPos);
        }
        this.mSelectedPos = selectPos;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        Log.i("gags", "selectPos: " + selectPos + " id: " + mListView.getSelectedItemPosition());
    }

    private void initView() {
        View view = mInflater.inflate(R.layout.spiner_window_layout, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable lets the window receive key events, such as back, while it is shown.
        setFocusable(true);
        mListView = view.findViewById(R.id.listview);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnSpinnerItemListener != null) {
            // position indexes mItems directly, the same way getItem does.
            mOnSpinnerItemListener.onSpinnerChanged(mItems.get(position));
        }
        dismiss();
    }

    /**
     * Compares the event's x and y with the view's on-screen rectangle, edges included; for
     * example, a view at (100, 200) sized 50 by 40 accepts x from 100 to 150 and y from 200 to
     * 240.
     */
    public boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (ev.getX() < x || ev.getX() > x + view.getWidth()
                || ev.getY() < y || ev.getY() > y + view.getHeight()) {
            return false;
        }
        return true;
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and then recycled; the ViewHolder kept in the tag avoids
            // repeated findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.spiner_item_layout, null);
                viewHolder.tvName = convertView.findViewById(R.id.tv_name);
                viewHolder.spinerItem = convertView.findViewById(R.id.spinerItem);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            SpinnerItem item = (SpinnerItem) getItem(position);
            viewHolder.tvName.setText(item.content);
            // 选中条
            viewHolder.spinerItem.setSelected(mSelectedPos == position);
            convertView.setActivated(mSelectedPos == position);
            return convertView;
        }

        private class ViewHolder {
            private TextView tvName;
            private LinearLayout spinerItem;
        }
    }

    public interface OnSpinnerItemListener {
        void onSpinnerChanged(SpinnerItem item);
    }
}
