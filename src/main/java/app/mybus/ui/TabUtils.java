/*
 * Helpers for a TabActivity whose tab strip scrolls horizontally. createTabView builds a tab
 * indicator view with its icon above the title. scrollToTab switches tabs and then scrolls the
 * strip to the selected tab.
 */
package app.mybus.ui;

import android.app.TabActivity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvadex.mybus.R;

public abstract class TabUtils {

    public static View createTabView(Context context, int iconId, String text) {
        View tabView = LayoutInflater.from(context).inflate(R.layout.tab, null);

        TextView tv = tabView.findViewById(R.id.tvTabTitle);
        // The icon goes in the top drawable slot, so it sits above the title text.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        tv.setText(text);

        return tabView;
    }

    public static void scrollToTab(TabActivity activity, int index) {
        try {
            TabHost tabHost = activity.getTabHost();
            TabWidget tabWidget = tabHost.getTabWidget();

            tabHost.setCurrentTab(index);

            final TabWidget ftabWidget = tabWidget;
            final int findex = index;
            final HorizontalScrollView scrollView = activity.findViewById(R.id.hsv);

            // The scroll is posted to run after the pending layout pass, when the tab's left edge
            // is known. Scrolling to that edge aligns the tab with the left side of the strip.
            scrollView.post(new Runnable() {
                public void run() {
                    View tabV = ftabWidget.getChildAt(findex);
                    int left = tabV.getLeft();
                    scrollView.scrollTo(left, 0);
                }
            });

        } catch (Exception ex) {
            // Exceptions raised while switching tabs or finding the scroll view are printed and
            // not rethrown. The posted scroll runs later, outside this try.
            ex.printStackTrace();
        }
    }
}
