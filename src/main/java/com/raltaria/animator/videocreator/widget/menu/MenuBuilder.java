package com.raltaria.animator.videocreator.widget.menu;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A plain list of menu items read from a menu resource; each item keeps its id, icon and title
 * resources and the view the action mode made for it.
 */
public class MenuBuilder {
    /**
     * Attributes are looked up in this namespace, so only android:id, android:icon and
     * android:title count; unprefixed ones are ignored.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static final class Item {
        public int id;
        public int icon;
        public CharSequence title;
        public View view;
    }

    protected final Context context;
    private final ArrayList<Item> items = new ArrayList<>();

    public MenuBuilder(Context context) {
        this.context = context;
    }

    /**
     * Appends the &lt;item&gt; entries of the menu resource, in file order.
     */
    public void inflate(int menuRes) {
        XmlResourceParser parser = context.getResources().getXml(menuRes);
        try {
            // Every <item> start tag matches, nested ones included, so items inside submenus are
            // appended to the same flat list.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Item item = new Item();
                    // Items without an id get View.NO_ID, so getItemById(View.NO_ID) returns the
                    // first such item.
                    item.id = parser.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
                    item.icon = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
                    int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    // A title resource wins over literal text; with neither, the title is null.
                    item.title = titleRes != 0 ? context.getText(titleRes)
                            : parser.getAttributeValue(ANDROID_NS, "title");
                    items.add(item);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Items read before the failure stay in the list.
            throw new IllegalArgumentException("Bad menu resource " + menuRes, e);
        } finally {
            // Runs on success and on failure, so the parser is released either way.
            parser.close();
        }
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    /**
     * @return the item with this id, or null if there is none.
     */
    public Item getItemById(int id) {
        // With duplicate ids the first item in file order wins.
        for (Item item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
