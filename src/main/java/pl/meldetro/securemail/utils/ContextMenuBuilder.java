package pl.meldetro.securemail.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * Shows a menu as a DialogBuilder dialog holding a list. Each item is a map with "ID", the id as
 * decimal text, shown in the row's hidden R.id.id view, and "ELEMENT", the text shown. Callers set
 * their item click listener on getListView() and dismiss the dialog show() returns.
 */
public class ContextMenuBuilder {

    private final Context context;
    private final DialogBuilder builder;
    private final ListView listView;

    private ContextMenuBuilder(Context context) {
        this.context = context;
        builder = DialogBuilder.newBuilder(context);
        listView = new ListView(context);
        builder.setContentAdapterView(listView);
    }

    public static ContextMenuBuilder create(Context context) {
        return new ContextMenuBuilder(context);
    }

    public void setTitle(CharSequence title) {
        builder.setTitleText(title);
    }

    public void setTitle(int titleResId) {
        builder.setTitleTextResource(titleResId);
    }

    /**
     * One item per id, titled by the string at the same index of titles.
     */
    public List<HashMap<String, String>> createItems(int[] ids, int[] titles) {
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < ids.length; i++) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("ID", String.valueOf(ids[i]));
            item.put("ELEMENT", context.getString(titles[i]));
            items.add(item);
        }
        return items;
    }

    public void setItems(List<HashMap<String, String>> items) {
        listView.setAdapter(new SimpleAdapter(context, items, R.layout.context_menu_item,
                new String[] { "ID", "ELEMENT" }, new int[] { R.id.id, android.R.id.text1 }));
    }

    public ListView getListView() {
        return listView;
    }

    public AlertDialog show() {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
