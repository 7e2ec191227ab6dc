/*
 * Rebuilds its rows from the block service each time reload runs: once when the view is created
 * and again after each unblock. The items list and the adapter's strings are filled in the same
 * order. That lets a tapped position index straight into items to find the number to remove.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.BlockedItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The blocked numbers, each with its contact's name when there is one. A tap asks to unblock the
 * number, here and on the server.
 */
public class BlockContactFragment extends BaseScreenFragment {

    private ListView listView;
    /**
     * Parallel to the rows shown, and cleared and refilled by reload.
     */
    private final List<BlockedItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_contact_list_fragment, container, false);
        listView = view.findViewById(R.id.blocked_contact_list);
        listView.setOnItemClickListener((parent, row, position, id) -> {
            // Read before the dialog opens, so the number is already fixed when the user confirms.
            final String number = items.get(position).getNumber();
            DialogUtils.showConfirmDialog(getActivity(), R.string.unbloc_button, R.string.unblock_contact_text, R.string.unbloc_button, R.string.cancel,
                    (dialog, which) -> {
                        // Removes only this one number, passing the default country along with it.
                        getAppComponent().getBlockService().removeBlockNumbers(Collections.singletonList(number), PhoneUtils.getDefaultCountry());
                        reload();
                    }, null, true);
        });
        reload();
        return view;
    }

    private void reload() {
        items.clear();
        for (ZangiBlockNumber blocked : NotificationHelper.getInstance().getBlockService().getBlockNumbers()) {
            ZangiContact contact = NotificationHelper.getInstance().getContactService().getContactByNumber(blocked.getBlockedNumber());
            // The shown number always has exactly one leading plus; for example, both 15550100 and
            // +15550100 display as +15550100.
            String number = "+" + blocked.getBlockedNumber().replace("+", "");
            String name = contact != null ? contact.getName() : null;
            // The stored number is kept unchanged for removal. The display string is the name and
            // the number on two lines, or the number alone when there is no name.
            items.add(new BlockedItem(name, blocked.getBlockedNumber(), null, name != null ? name + "\n" + number : number));
        }
        List<String> rows = new ArrayList<>();
        for (BlockedItem item : items) {
            rows.add(item.getDisplayValue());
        }
        // A new adapter is set on each reload instead of the old one being updated.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
