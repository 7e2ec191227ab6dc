/*
 * Hosts an emoji picker as a seven-column grid built in code, with no layout file. SmileAdapter
 * takes its items from a SmileDataProvider and reports taps back to this fragment. The tapped
 * item's string is parsed into a styled SpannableStringBuilder and passed to the optional public
 * listener.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.adapter.SmileAdapter;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.SmileDataProvider;

public class SmileGridFragment extends BaseScreenFragment implements SmileAdapter.OnSmileClickListener {

    public SmileClickListener listener;
    private SmileAdapter smileAdapter;

    public SmileGridFragment() {
        // Uses the static tag field, which is initialised before any instance is constructed.
        setScreenTag(tag);
        setCurrentScreen(BaseScreenFragment.ScreenName.SMILE_GRID);
    }

    private static final String tag = SmileGridFragment.class.getSimpleName();

    public interface SmileClickListener {
        void onSmileItemClick(SpannableStringBuilder emoji);
    }

    public RecyclerView createRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        // Context.getColor(int) exists only from API 23, so older devices go through
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setBackgroundColor(getContext().getColor(R.color.color_white));
        } else {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        return recyclerView;
    }

    @Override
    public void onSmileClick(int position) {
        // Items must be Pairs whose second element is the emoji string; any other item type fails
        // the cast.
        Pair item = (Pair) smileAdapter.getItem(position);

        SpannableStringBuilder emoji = new SpannableStringBuilder();

        SmileGetterItem.Companion.parseEmojisResult((String) item.second, emoji, getResources());

        // With no listener set, the parsed emoji is built and then dropped.
        if (listener != null) {
            listener.onSmileItemClick(emoji);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        smileAdapter = new SmileAdapter(getActivity(), new SmileDataProvider());
        RecyclerView recyclerView = createRecyclerView();
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));
        // The adapter reports taps to this fragment, which handles them in onSmileClick.
        smileAdapter.setOnSmileClickListener(this);
        recyclerView.setAdapter(smileAdapter);
        return recyclerView;
    }
}
