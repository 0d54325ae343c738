/*
 * Shows a bar above a message list with the current sort description, a two-state
 * ascending/descending switch, a menu button and a close button. The constructor inflates its own
 * layout and wires the clicks, which forward to a SortingController and a MessageListFragment
 * supplied later through setters. Both must be set before the user taps, since the listeners use
 * them directly. The controller's state reaches this bar only through updateSortLabel.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melletix.k9.activity.SortingController;
import com.melletix.k9.activity.SortingController.SortType;
import com.melletix.k9.activity.messagelist.MessageListFragment;
import com.melletix.k9.helper.SettingsUtils;

import pl.meldetro.securemail.R;

public class SortPanel extends FrameLayout {
    private TextView messageText;
    /**
     * Child 0 is the ascending view and child 1 the descending view, matching the index chosen in
     * updateSortLabel.
     */
    ViewSwitcher orderSwitcher;
    private View orderAscView;
    private View orderDescView;
    private View menuView;
    private View closeView;
    SortingController sortingController;
    MessageListFragment messageListFragment;

    public SortPanel(Context context) {
        this(context, null);
    }

    public SortPanel(Context context, AttributeSet attrs) {
        // Passes -1 as defStyle to the three-argument constructor.
        this(context, attrs, -1);
    }

    public SortPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attach set to true, so the layout's views become children of this panel
        // and the findViewById calls below can reach them.
        inflater.inflate(R.layout.message_list_sort_panel, this, true);

        messageText = (TextView) findViewById(R.id.sort_panel_message);
        orderSwitcher = (ViewSwitcher) findViewById(R.id.sort_panel_order_switcher);
        orderAscView = findViewById(R.id.sort_panel_order_asc);
        orderDescView = findViewById(R.id.sort_panel_order_desc);
        menuView = findViewById(R.id.sort_panel_menu);
        closeView = findViewById(R.id.sort_panel_close);

        orderAscView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both order buttons do the same thing: flip the controller's order, then advance
                // the two-child switcher to the other arrow, so the shown arrow stays in step
                // without a call to updateSortLabel.
                sortingController.toggleOrder();
                orderSwitcher.showNext();
            }
        });

        orderDescView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortingController.toggleOrder();
                orderSwitcher.showNext();
            }
        });

        menuView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                messageListFragment.openSortMenu();
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing notifies the controller and hides this panel; only updateSortLabel makes
                // it visible again.
                sortingController.close();
                SortPanel.this.setVisibility(GONE);
            }
        });

    }

    public void setSortingController(SortingController sortingController) {
        this.sortingController = sortingController;
    }

    public void setMessageListFragment(MessageListFragment messageListFragment) {
        this.messageListFragment = messageListFragment;
    }

    public void updateSortLabel(SortType sortType, boolean ascendingOrder) {
        // Hidden only for unread sorting in ascending order with the hide setting on. For example,
        // SORT_UNREAD in descending order still shows, with the descending label and switcher
        // child 1.
        if(SortType.SORT_UNREAD.equals(sortType) && ascendingOrder && SettingsUtils.isHideSortPanelEnabled(getContext())) {
            SortPanel.this.setVisibility(GONE);
        } else {
            messageText.setText(sortType.getToast(ascendingOrder));
            orderSwitcher.setDisplayedChild(ascendingOrder ? 0 : 1);
            SortPanel.this.setVisibility(VISIBLE);
        }
    }
}
