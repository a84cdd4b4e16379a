// Stand-in for the ModalBottomSheetDialogFragment library, which is not served here: a material
// bottom sheet listing a header and options (icon and title); a tap hands the option to the host
// activity and closes the sheet.
package com.commit451.modalbottomsheetdialogfragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

/**
 * Builder copies only each request's title and icon into the fragment's arguments, and
 * onCreateView rebuilds one row per title; a tap reports a new Option made from that title alone
 * to the host activity, then dismisses the sheet. The request's id never reaches the arguments, so
 * this stub's Option gives only the title, unlike the library, whose Option also carries the id.
 */
public class ModalBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private static final String HEADER = "header";
    private static final String TITLES = "titles";
    private static final String ICONS = "icons";

    /** Receives the option the user picked, with the tag the sheet was shown under. */
    public interface Listener {
        void onModalOptionSelected(String tag, Option option);
    }

    /** Builds the sheet: a header, the options in order, then shows it. */
    public static class Builder {
        private String header;
        private final ArrayList<OptionRequest> options = new ArrayList<>();

        public Builder header(String header) {
            this.header = header;
            return this;
        }

        public Builder add(OptionRequest option) {
            options.add(option);
            return this;
        }

        public void show(FragmentManager manager, String tag) {
            String[] titles = new String[options.size()];
            int[] icons = new int[options.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = options.get(i).title;
                icons[i] = options.get(i).icon;
            }
            Bundle args = new Bundle();
            args.putString(HEADER, header);
            args.putStringArray(TITLES, titles);
            args.putIntArray(ICONS, icons);
            ModalBottomSheetDialogFragment sheet = new ModalBottomSheetDialogFragment();
            sheet.setArguments(args);
            sheet.show(manager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();
        int pad = dp(16);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, pad / 2, 0, pad / 2);

        String header = args.getString(HEADER);
        if (header != null) {
            TextView title = new TextView(context);
            title.setText(header);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setPadding(pad, pad, pad, pad);
            list.addView(title);
        }

        String[] titles = args.getStringArray(TITLES);
        int[] icons = args.getIntArray(ICONS);
        for (int i = 0; i < titles.length; i++) {
            final String optionTitle = titles[i];
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
            ImageView icon = new ImageView(context);
            icon.setImageResource(icons[i]);
            row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView text = new TextView(context);
            text.setText(optionTitle);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setPadding(pad * 2, 0, 0, 0);
            row.addView(text);
            row.setOnClickListener(v -> {
                Activity host = getActivity();
                if (host instanceof Listener) {
                    ((Listener) host).onModalOptionSelected(getTag(), new Option(optionTitle));
                }
                dismiss();
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return list;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
