/*
 * Lists the pay channels of a GameChannel list in a RecyclerView and tracks which row is selected.
 * Binding copies each channel's keys and callback URL into its view holder, so the selected holder
 * carries what a payment needs. A row tap hides the previous row's check mark, makes the tapped
 * holder current and calls the click listener. If the tapped row's check mark is still hidden
 * afterwards, the selection is cleared again.
 */
package com.game.sdk.pay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.sdk.domain.GameChannel;

import java.util.List;

/**
 * 支付方式列表
 */
public class PayAdapter extends RecyclerView.Adapter<PayAdapter.PayViewHolder> {

	private Context mContext;
	private List<GameChannel> mData;
	/**
	 * Holder of the selected row, or null when nothing is selected; all rows' click handlers share
	 * it.
	 */
	private PayViewHolder currentHolder;
	private OnItemClickLitener mOnItemClickLitener;

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	public PayAdapter(Context context, List<GameChannel> data) {
		this.mContext = context;
		this.mData = data;
	}

	public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
		this.mOnItemClickLitener = onItemClickLitener;
	}

	/**
	 * 当前选中的支付方式，未选择时为null
	 */
	public PayViewHolder getCurrentViewHolder() {
		return currentHolder;
	}

	private int getIdentifier(String name, String type) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}

	@Override
	public PayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(getIdentifier("item_pay_channel", "layout"), parent, false);
		return new PayViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final PayViewHolder holder, int position) {
		GameChannel channel = mData.get(position);
		holder.parent_key = channel.getParent_key();
		holder.key = channel.getKey();
		holder.clent_flag = channel.getClent_flag();
		holder.callbackurl = channel.getCallbackurl();
		holder.textView.setText(channel.getName());
		// A recycled holder shows the check mark only when it is the current one.
		holder.payItemCB.setVisibility(holder == currentHolder ? View.VISIBLE : View.GONE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a different holder loses its mark; tapping the current row leaves its mark
				// as it is before the listener runs.
				if (currentHolder != null && currentHolder != holder) {
					currentHolder.payItemCB.setVisibility(View.GONE);
				}
				currentHolder = holder;
				if (mOnItemClickLitener != null) {
					// getAdapterPosition gives the row's position at tap time, not the one
					// captured at binding time.
					mOnItemClickLitener.onItemClick(v, holder.getAdapterPosition());
				}
				// 再次点击取消勾选即取消选择
				if (holder.payItemCB.getVisibility() == View.GONE) {
					// Nothing in this adapter makes the mark visible, so a row stays selected only
					// if the mark is visible once the listener has run.
					currentHolder = null;
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	/**
	 * An inner class rather than a static one, so its constructor can use the adapter's
	 * getIdentifier and context.
	 */
	class PayViewHolder extends RecyclerView.ViewHolder {
		String parent_key;
		String key;
		String clent_flag;
		String callbackurl;
		TextView textView;
		View payItemCB;

		PayViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(getIdentifier("payItemTxt", "id"));
			payItemCB = itemView.findViewById(getIdentifier("payItemCB", "id"));
		}
	}
}
