/*
 * Shows one button for each string in a RecyclerView. A tap hands that string to the activity's
 * onButtonClick, with the same layout and row flow as the product-based credit list.
 */
package com.zalrebex.zangi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.atomcall.atom.R;
import com.zalrebex.zangi.BuyCreditActivity;

import java.util.List;

public class BuyCreditTextAdapter extends RecyclerView.Adapter<BuyCreditTextAdapter.ButtonViewHolder> {

    private BuyCreditActivity activity;

    private List<String> items = null;

    public BuyCreditTextAdapter(BuyCreditActivity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
        LayoutInflater.from(this.activity);
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The click listener is replaced on each bind, so a recycled row reports its current string
     * rather than a stale one.
     */
    public void onBindViewHolder(final ButtonViewHolder holder, int position) {
        final String text = this.items.get(position);
        holder.button.setText(text);
        holder.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 // A null activity makes the tap a no-op.
                 if (activity != null) {
                    activity.onButtonClick(text);
                }
            }
        });
    }

    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the inflated row to itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_credit_adapter_item, parent, false);
        return new ButtonViewHolder(v);
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public ButtonViewHolder(View view) {
            super(view);
            button = (Button) view.findViewById(R.id.buy_credit_button);
        }
    }
}
