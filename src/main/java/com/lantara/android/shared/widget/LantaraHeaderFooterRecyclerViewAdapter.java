/*
 * Abstract RecyclerView adapter that puts header views, then model items, then footer views into
 * one run of positions. Headers and footers are plain views, each placed at bind time into an
 * empty FrameLayout holder. Item rows are inflated from defaultLayoutId and turned into holders by
 * the subclass. The subclass also fills them in prepareItem, which gets the position within the
 * items list rather than the adapter position. showItems hides the items by moving them to a side
 * list and later restores them, while headers and footers stay in place.
 */
package com.lantara.android.shared.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * LantaraHeaderFooterRecyclerViewAdapter
 * Adapter that shows header views, then the items, then footer views.
 */
public abstract class LantaraHeaderFooterRecyclerViewAdapter extends
    RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Field initializers run before this body, so the given list replaces the default empty one.
     * The list is stored as the same reference, not copied.
     */
    public LantaraHeaderFooterRecyclerViewAdapter(List initialModel,
        int defaultLayoutId)
    {
        items = initialModel;
        this.defaultLayoutId = defaultLayoutId;
    }

    protected List items = new ArrayList();
    /**
     * Holds the items moved out by showItems(false) until showItems(true) puts them back.
     */
    private List cachedItems = new ArrayList();

    private List<View> headers = new ArrayList<View>();
    private List<View> footers = new ArrayList<View>();

    private final int defaultLayoutId;

    /**
     * The three view types only need to differ from each other. onCreateViewHolder tests only for
     * TYPE_ITEM, so any other type gets a header/footer frame.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_FOOTER = 222;
    public static final int TYPE_ITEM = 333;

    @SuppressWarnings("unchecked")
    public void updateData(List newModel)
    {
        // The new list is stored as given, so later showItems calls add to and clear this caller's
        // list.
        items = newModel;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType)
    {
        if (viewType == TYPE_ITEM)
        {
            View base = LayoutInflater.from(parent.getContext())
                .inflate(defaultLayoutId, parent, false);
            return getItemViewHolder(base);
        }
        else
        {
            // Header and footer holders start as an empty full-width frame that wraps its content.
            // The real view is put in later by prepareHeaderFooter.
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new LantaraHeaderFooterRecyclerViewAdapter.HeaderFooterViewHolder(frameLayout);
        }
    }

    protected abstract RecyclerView.ViewHolder getItemViewHolder(
        android.view.View view);

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        View v;
        // Example with 2 headers, 5 items and 1 footer: positions 0–1 are headers, positions 2–6
        // become item positions 0–4, and position 7 is footer index 7 - 5 - 2 = 0.
        if (position < headers.size())
        {
            v = headers.get(position);
            prepareHeaderFooter((LantaraHeaderFooterRecyclerViewAdapter.HeaderFooterViewHolder) holder, v);
        }
        else if (position >= headers.size() + items.size())
        {
            v = footers.get(position - items.size() - headers.size());
            prepareHeaderFooter((LantaraHeaderFooterRecyclerViewAdapter.HeaderFooterViewHolder) holder, v);
        }
        else
        {
            prepareItem(holder, position - headers.size());
        }
    }

    public abstract void prepareItem(
        RecyclerView.ViewHolder holder, int itemPosition);

    private void prepareHeaderFooter(LantaraHeaderFooterRecyclerViewAdapter.HeaderFooterViewHolder viewHolder,
        View view)
    {
        // A header view can be attached to only one parent, so the recycled frame is emptied first
        // and the view taken out of the frame of any earlier holder before it is added.
        viewHolder.base.removeAllViews();
        if (view.getParent() != null)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        viewHolder.base.addView(view);
    }

    @Override
    public int getItemCount()
    {
        // Every header, item and footer is one adapter position, and getItemViewType and
        // onBindViewHolder split positions using the same boundaries.
        return items.size() + headers.size() + footers.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position < headers.size())
        {
            return TYPE_HEADER;
        }
        else if (position >= headers.size() + items.size())
        {
            return TYPE_FOOTER;
        }
        else
        {
            return TYPE_ITEM;
        }
    }

    public void addHeader(View header)
    {
        if (!headers.contains(header))
        {
            headers.add(header);
            // The header was appended after the last header, so it takes adapter position
            // headers.size() - 1, which is counted after the add.
            notifyItemInserted(headers.size() - 1);
        }
    }

    public void removeHeader(View header)
    {
        if (headers.contains(header))
        {
            // The index is read while the header is still in the list, before it is removed.
            notifyItemRemoved(headers.indexOf(header));
            headers.remove(header);
        }
    }

    public void addFooter(View footer)
    {
        if (!footers.contains(footer))
        {
            footers.add(footer);
            // Counted after the add, this is the last adapter position. For example, 2 headers, 5
            // items and now 1 footer give position 7.
            notifyItemInserted(headers.size() + items.size() + footers.size() - 1);
        }
    }

    public void removeFooter(View footer)
    {
        if (footers.contains(footer))
        {
            // The index is read before the removal: the footer's position is every header and
            // item, plus its index among the footers.
            notifyItemRemoved(headers.size() + items.size() + footers.indexOf(footer));
            footers.remove(footer);
        }
    }

    /**
     * Hiding moves every item into cachedItems and empties items. Showing appends the cached items
     * after whatever items now holds and then empties the cache. A full change notice follows
     * because the positions of the items and footers all shift.
     */
    public void showItems(boolean show)
    {
        if (show)
        {
            items.addAll(cachedItems);
            cachedItems.clear();
        }
        else
        {
            cachedItems.addAll(items);
            items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * View holder for header and footer views
     */
    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The holder's root frame, into which prepareHeaderFooter places one header or footer view
         * at a time.
         */
        private FrameLayout base;

        public HeaderFooterViewHolder(View view)
        {
            super(view);
            this.base = (FrameLayout) view;
        }
    }
}
