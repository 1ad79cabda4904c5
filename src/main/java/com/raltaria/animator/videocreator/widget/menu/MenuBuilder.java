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
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static final class MenuItem2 {
        public int id;
        public int icon;
        public CharSequence title;
        public View view;
    }

    protected final Context context;
    private final ArrayList<MenuItem2> items = new ArrayList<>();

    public MenuBuilder(Context context) {
        this.context = context;
    }

    /**
     * Appends the &lt;item&gt; entries of the menu resource, in file order.
     */
    public void inflate(int menuRes) {
        XmlResourceParser parser = context.getResources().getXml(menuRes);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    MenuItem2 item = new MenuItem2();
                    item.id = parser.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
                    item.icon = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
                    int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    item.title = titleRes != 0 ? context.getText(titleRes)
                            : parser.getAttributeValue(ANDROID_NS, "title");
                    items.add(item);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Bad menu resource " + menuRes, e);
        } finally {
            parser.close();
        }
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    public MenuItem2 getItem(int index) {
        return items.get(index);
    }

    /**
     * @return the item with this id, or null if there is none.
     */
    public MenuItem2 getItemById(int id) {
        for (MenuItem2 item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
