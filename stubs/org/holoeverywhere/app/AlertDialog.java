// Stand-in for HoloEverywhere's AlertDialog (served as org.holoeverywhere:library, but that build
// carries its own support-v4 classes, prebuilt R classes and themes): a platform AlertDialog whose
// builder shows a title, a positive button, a custom view and a multiple-choice list, and whose
// list is a HoloEverywhere ListView.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import org.holoeverywhere.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    private ListView listView;

    protected AlertDialog(Context context) {
        super(context);
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private View view;
        private CharSequence[] items;
        private boolean[] checkedItems;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                           DialogInterface.OnMultiChoiceClickListener listener) {
            this.items = items;
            this.checkedItems = checkedItems;
            this.multiChoiceListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            if (view != null) {
                content.addView(view);
            }
            if (items != null) {
                final ListView list = new ListView(context);
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                list.setAdapter(new ArrayAdapter<CharSequence>(context,
                        android.R.layout.simple_list_item_multiple_choice, items));
                for (int i = 0; checkedItems != null && i < checkedItems.length; i++) {
                    list.setItemChecked(i, checkedItems[i]);
                }
                // Clicks leave the checkedItems array untouched in this stub. The platform builder
                // writes each new checked state back into that array before it calls the listener.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (multiChoiceListener != null) {
                            multiChoiceListener.onClick(dialog, position, list.isItemChecked(position));
                        }
                    }
                });
                content.addView(list);
                dialog.listView = list;
            }
            dialog.setView(content);
            return dialog;
        }
    }
}
