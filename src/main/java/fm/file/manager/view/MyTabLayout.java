package fm.file.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import fm.file.manager.R;

/**
 * A TabLayout whose tabs show a title and a close button. Each tab's tag is the Integer id of
 * its fragment, which MainActivity reads back.
 */
public class MyTabLayout extends TabLayout {

    public MyTabLayout(Context context) {
        super(context);
    }

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The custom view and tag are set before the tab is added, since adding the first tab, or
     * selecting one, calls the selection listeners, which read both.
     */
    public void addTab(String title, View.OnClickListener onClose, int fragmentId, boolean select) {
        Tab tab = newTab();
        tab.setCustomView(R.layout.tab_item);
        tab.setTag(fragmentId);
        View view = tab.getCustomView();
        TextView titleText = view.findViewById(R.id.tab_title);
        titleText.setText(title);
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(onClose);
        addTab(tab);
        if (select) tab.select();
    }
}
