/*
 * Builds each row in code as a full-width TextView, 44dp high, centred, at 16sp, with no layout
 * file, and binds it from the list of BookResourceLibraryInfoEntity. The selection lives only in
 * mCurrentPosition: setCurrentPosition stores it and redraws every row, and onBindViewHolder
 * compares each position against it to pick the colours and the selected state. A tap only reports
 * the row to the listener and does not change the selection, so the highlight moves only when
 * setCurrentPosition is called.
 */
package com.torneno.qxh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torneno.qxh.listener.IClickItemListener;
import com.torneno.qxh.utils.ScreenUtil;
import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;

import java.util.List;

/**
 * One row per book resource library, showing its name; the current row is highlighted and a tap
 * goes to the IClickItemListener.
 */
public class RvBookResourceAdapter extends RecyclerView.Adapter<RvBookResourceAdapter.ViewHolder> {

    private final Context mContext;
    private final List<BookResourceLibraryInfoEntity> mList;
    private final IClickItemListener mClickItemListener;
    /**
     * -1 matches no position, so no row is highlighted until setCurrentPosition is called.
     */
    private int mCurrentPosition = -1;

    public RvBookResourceAdapter(Context context, List<BookResourceLibraryInfoEntity> list, IClickItemListener listener) {
        mContext = context;
        mList = list;
        mClickItemListener = listener;
    }

    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
        // Rebinding every row redraws both the row that loses the highlight and the one that gains
        // it.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtil.dip2px(mContext, 44)));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        boolean selected = position == mCurrentPosition;
        holder.tvName.setText(mList.get(position).getName());
        holder.tvName.setSelected(selected);
        holder.tvName.setTextColor(selected ? Color.BLACK : Color.DKGRAY);
        // Unselected rows get a transparent background, so whatever lies behind the list shows
        // through.
        holder.tvName.setBackgroundColor(selected ? 0xffffd800 : Color.TRANSPARENT);
        holder.tvName.setOnClickListener(v -> {
            if (mClickItemListener != null) {
                // The position is read when the tap happens, not when the row was bound, because
                // rows can move after binding. It can be NO_POSITION (-1) while the row is being
                // removed. A null listener makes taps do nothing.
                mClickItemListener.onItem(holder.getAdapterPosition(), holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. Rows are only bound for positions below this count, so
        // onBindViewHolder never reads a null mList.
        return mList == null ? 0 : mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row view itself. The holder keeps no other views.
         */
        final TextView tvName;

        ViewHolder(TextView itemView) {
            super(itemView);
            tvName = itemView;
        }
    }
}
