/*
 * Shows one button for each CreditProduct in a RecyclerView. Each button is labelled with the
 * product's title, and a tap passes that product back to the activity's onButtonClick.
 */
package com.zalrebex.zangi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.atomcall.atom.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.billing.utils.CreditProduct;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter<BuyCreditAdapter.ButtonViewHolder> {

    private BuyCreditActivity activity;

    private List<CreditProduct> items = null;

    public BuyCreditAdapter(BuyCreditActivity activity, List<CreditProduct> items) {
        this.activity = activity;
        this.items = items;
        LayoutInflater.from(this.activity);
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The listener is set again on every bind, so a recycled button always acts for the product
     * now at its position, not the one it showed before.
     */
    public void onBindViewHolder(final ButtonViewHolder holder, int position) {
        final CreditProduct item = this.items.get(position);
        holder.button.setText(item.getTitle());
        holder.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 // With a null activity, taps are ignored instead of throwing.
                 if (activity != null) {
                    activity.onButtonClick(item);
                }
            }
        });
    }

    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView, which does it itself.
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
