// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base), which no
// registry here serves: a RecyclerView adapter over a list with one item layout, an optional
// header, an empty view, item/child/long click listeners and "load more" near the list's end.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int TYPE_ITEM = 0, TYPE_HEADER = 1, TYPE_EMPTY = 2;

    public interface OnItemClickListener { void onItemClick(BaseQuickAdapter adapter, View view, int position); }
    public interface OnItemChildClickListener { void onItemChildClick(BaseQuickAdapter adapter, View view, int position); }
    public interface OnItemLongClickListener { boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position); }
    public interface RequestLoadMoreListener { void onLoadMoreRequested(); }

    protected int mLayoutResId;
    protected List<T> mData;
    private LinearLayout mHeaderLayout;
    private View mEmptyView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private RequestLoadMoreListener mLoadMoreListener;
    private boolean mLoadMoreEnable = false, mLoading = false, mLoadMoreEnd = false;
    private int mPreLoadNumber = 1;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    public BaseQuickAdapter(int layoutResId) { this(layoutResId, null); }

    protected abstract void convert(@NonNull K helper, T item);

    @NonNull public List<T> getData() { return mData; }

    public T getItem(int position) { return position >= 0 && position < mData.size() ? mData.get(position) : null; }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLoading = false;
        mLoadMoreEnd = false;
        notifyDataSetChanged();
    }

    public void addData(@NonNull T data) {
        mData.add(data);
        notifyDataSetChanged();
    }

    public void addData(@NonNull Collection<? extends T> newData) {
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Refreshes the whole list in this stub, where the library notifies only the removed
        // position, so no removal animation runs.
        mData.remove(position);
        notifyDataSetChanged();
    }

    public int getHeaderLayoutCount() { return mHeaderLayout == null || mHeaderLayout.getChildCount() == 0 ? 0 : 1; }

    public int addHeaderView(View header) {
        if (mHeaderLayout == null) {
            mHeaderLayout = new LinearLayout(header.getContext());
            mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
            mHeaderLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mHeaderLayout.addView(header);
        notifyDataSetChanged();
        return mHeaderLayout.getChildCount() - 1;
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        notifyDataSetChanged();
    }

    public View getEmptyView() { return mEmptyView; }

    private boolean showsEmpty() { return mEmptyView != null && mData.isEmpty(); }

    @Override
    public int getItemCount() { return getHeaderLayoutCount() + (showsEmpty() ? 1 : mData.size()); }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderLayoutCount()) return TYPE_HEADER;
        return showsEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) view = detach(mHeaderLayout);
        else if (viewType == TYPE_EMPTY) view = detach(mEmptyView);
        else view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
        // Always builds a plain BaseViewHolder, whereas the library creates the adapter's own K
        // subclass by reflection, so a custom holder type is never instantiated here.
        final K holder = (K) new BaseViewHolder(view);
        if (viewType == TYPE_ITEM) {
            holder.setAdapter(this);
            view.setOnClickListener(v -> {
                int position = holder.getAdapterPosition() - getHeaderLayoutCount();
                if (position >= 0 && mOnItemClickListener != null) setOnItemClick(v, position);
            });
            view.setOnLongClickListener(v -> {
                int position = holder.getAdapterPosition() - getHeaderLayoutCount();
                return position >= 0 && mOnItemLongClickListener != null && setOnItemLongClick(v, position);
            });
        }
        return holder;
    }

    private static View detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        return v;
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        if (getItemViewType(position) != TYPE_ITEM) return;
        int index = position - getHeaderLayoutCount();
        convert(holder, mData.get(index));
        if (mLoadMoreEnable && mLoadMoreListener != null && !mLoading && !mLoadMoreEnd
                && index >= mData.size() - mPreLoadNumber) {
            mLoading = true;
            holder.itemView.post(() -> mLoadMoreListener.onLoadMoreRequested());
        }
    }

    public void setOnItemClick(View v, int position) { getOnItemClickListener().onItemClick(this, v, position); }

    public boolean setOnItemLongClick(View v, int position) { return mOnItemLongClickListener.onItemLongClick(this, v, position); }

    void onChildClick(View v, int adapterPosition) {
        if (mOnItemChildClickListener != null) mOnItemChildClickListener.onItemChildClick(this, v, adapterPosition - getHeaderLayoutCount());
    }

    public void setOnItemClickListener(OnItemClickListener listener) { mOnItemClickListener = listener; }
    public OnItemClickListener getOnItemClickListener() { return mOnItemClickListener; }
    public void setOnItemChildClickListener(OnItemChildClickListener listener) { mOnItemChildClickListener = listener; }
    public void setOnItemLongClickListener(OnItemLongClickListener listener) { mOnItemLongClickListener = listener; }

    public void setEnableLoadMore(boolean enable) { mLoadMoreEnable = enable; }
    public void setPreLoadNumber(int preLoadNumber) { if (preLoadNumber > 1) mPreLoadNumber = preLoadNumber; }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mLoadMoreListener = listener;
        mLoadMoreEnable = true;
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(this);
    }

    /** Turns load-more off while the first page does not fill the list. */
    public void disableLoadMoreIfNotFullPage(RecyclerView recyclerView) {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.post(() -> {
            if (lm.findLastCompletelyVisibleItemPosition() + 1 == getItemCount()
                    && lm.findFirstCompletelyVisibleItemPosition() == 0) setEnableLoadMore(false);
        });
    }

    public void loadMoreComplete() { mLoading = false; }
    /**
     * Only clears the loading flag in this stub; the library also shows a load-more footer that
     * retries when tapped.
     */
    public void loadMoreFail() { mLoading = false; }
    /**
     * gone is ignored in this stub, which has no footer; the library uses it to hide or show its
     * end-of-list view.
     */
    public void loadMoreEnd(boolean gone) { mLoading = false; mLoadMoreEnd = true; }
}
