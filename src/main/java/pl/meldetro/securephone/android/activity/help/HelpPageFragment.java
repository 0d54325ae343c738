/*
 * Shows one help page from a serializable PageItemHolder kept in the fragment's arguments.
 * generateFragment stores the holder under "page", and onCreateView reads it back to fill the
 * title and text views of the help_page layout. Because the holder sits in the arguments, a
 * recreated fragment rebuilds the same page.
 */
package pl.meldetro.securephone.android.activity.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;

import pl.meldetro.securemail.R;

/**
 * One help page: its title and text, both string resources.
 */
public class HelpPageFragment extends Fragment {

    private static final String ARG_PAGE = "page";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PageItemHolder page = (PageItemHolder) getArguments().getSerializable(ARG_PAGE);
        // attachToRoot is false because the container adds the returned view itself.
        View view = inflater.inflate(R.layout.help_page, container, false);
        ((TextView) view.findViewById(R.id.help_page_title)).setText(page.titleId);
        ((TextView) view.findViewById(R.id.help_page_text)).setText(page.textId);
        return view;
    }

    /**
     * Describes a page; the picker lists it by its title and a tutorial makes its fragment.
     */
    public static class PageItemHolder implements Serializable {

        /**
         * Both are string resource ids, passed straight to TextView.setText.
         */
        final int titleId;
        final int textId;

        public PageItemHolder(int titleId, int textId) {
            this.titleId = titleId;
            this.textId = textId;
        }

        public HelpPageFragment generateFragment() {
            HelpPageFragment fragment = new HelpPageFragment();
            Bundle args = new Bundle();
            // The holder itself becomes the argument, which is why it implements Serializable.
            args.putSerializable(ARG_PAGE, this);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
