/*
 * Builds the ordered page fragments of a help tutorial: one fragment per page holder, in the
 * collection's iteration order, followed by a closing page. ClosePageFragment inflates its layout,
 * applies a font from the app's assets to each TextView inside it, and wires the close button.
 */
package pl.meldetro.securephone.android.activity.help;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.ViewIds;

public class Tutorial {

    final ArrayList fragments;

    public Tutorial(Collection pages) {
        // The extra slot of capacity is for the closing page added last. Each element must be a
        // HelpPageFragment.PageItemHolder, or the cast throws ClassCastException.
        fragments = new ArrayList(pages.size() + 1);
        for (Object pageObj : pages) {
            HelpPageFragment.PageItemHolder pageItemHolder = (HelpPageFragment.PageItemHolder) pageObj;
            fragments.add(pageItemHolder.generateFragment());
        }
        fragments.add(new ClosePageFragment());
    }

    public static class ClosePageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(LayoutIds.help_page_close, null);
            // The font is loaded from assets again every time the view is created.
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "help_fonts/pt_sans.ttf");
            applyTypeface((ViewGroup) view, font);
            view.findViewById(ViewIds.help_close).setOnClickListener(new CloseClickListener(this));
            return view;
        }

        /**
         * Walks the view tree depth first. Nested groups are recursed into, and only TextView
         * leaves, including subclasses such as Button, get the font.
         */
        private void applyTypeface(ViewGroup parent, Typeface font) {
            int size = parent.getChildCount();
            if (size == 0)
                return;
            for (int i = 0; i < size; i++) {
                View v = parent.getChildAt(i);
                if (v instanceof ViewGroup) {
                    applyTypeface((ViewGroup) v, font);
                } else if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    tv.setTypeface(font);
                }
            }
        }
    }
}
