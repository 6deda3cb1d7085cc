/*
 * Shows one fragment at a time in a container view, following the TabHost's selected tab. addTab
 * registers each tab's fragment class and arguments under the tab's tag and gives the TabHost an
 * empty placeholder view. After setListenerEnabled(true), onTabChanged detaches the previous tab's
 * fragment, attaches or lazily creates the new one, then restyles the first three tab indicators.
 * The current tab is kept in lastTab, and handleBackButtonPress and handleRefresh forward to its
 * fragment, so a tab must have been selected before they are called.
 */
package com.jalrevik.android.app.client.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.selector.SelectorTabListFragment;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.HashMap;

public final class TabsManager implements TabHost.OnTabChangeListener {

    /**
     * Tab entries keyed by tab tag, the same string TabHost passes to onTabChanged.
     */
    private HashMap<String, TabInfo> tabs;
    private FragmentActivity activity;
    private TabHost tabHost;
    private int containerId;
    /**
     * Currently shown tab. It is null until the first onTabChanged call.
     */
    private TabInfo lastTab;

    /**
     * containerId is the view into which tab fragments are added.
     */
    public TabsManager(FragmentActivity activity, TabHost tabHost, int containerId) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.containerId = containerId;

        tabs = new HashMap<String, TabInfo>();
    }

    /**
     * Passing false does nothing; it does not remove a listener set earlier.
     */
    public void setListenerEnabled(boolean isEnabled) {
        if (isEnabled) {
            tabHost.setOnTabChangedListener(this);
        }
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
        // The TabHost only gets a zero-size placeholder; the real content is the fragment placed
        // in the container.
        tabSpec.setContent(new DummyTabFactory(activity));
        String tag = tabSpec.getTag();

        TabInfo tabInfo = new TabInfo(tag, clazz, args);

        // Check to see if we already have a fragment for this tab, probably from a previously saved state.  If so,
        // deactivate it, because our initial state is that a tab isn't shown.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.detach(tabInfo.fragment);
            fragmentTransaction.commit();
        }

        // A second addTab with the same tag replaces the map entry for that tag.
        tabs.put(tag, tabInfo);
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = tabs.get(tabId);
        if (lastTab != newTab) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            if (lastTab != null) {
                if (lastTab.fragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.detach(lastTab.fragment);
                    fragmentTransaction.commit();

                }
            }

            if (newTab != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (newTab.fragment == null) {
                    // The fragment is created on first selection from the stored class name and
                    // arguments. It is added under the tab's tag so that addTab can find it again
                    // by tag after the activity is recreated.
                    newTab.fragment = Fragment.instantiate(activity, newTab.clazz.getName(), newTab.args);
                    fragmentTransaction.add(containerId, newTab.fragment, newTab.tag);
                } else {
                    fragmentTransaction.attach(newTab.fragment);
                }

                fragmentTransaction.commit();
            }

            // Runs the detach and attach or add transactions now. A failure is only logged, and
            // lastTab is still updated to the new tab.
            try {
                fragmentManager.executePendingTransactions();
            } catch (Exception e) {
                Log.w("Jalrevik-Client", "TabsManager.onTabChanged - failed to execute pending transactions: "
                        + e.getMessage());
            }

            lastTab = newTab;
        }

        // Give the indicator of the selected tab the "on" background and the others the "off" background.
        TabWidget tabWidget = tabHost.getTabWidget();
        Resources resources = activity.getResources();
        // getChildTabViewAt returns null when there are fewer tabs than the index, which the null
        // checks below allow for.
        View firstTabIndicatorView = tabWidget.getChildTabViewAt(0);
        View secondTabIndicatorView = tabWidget.getChildTabViewAt(1);
        View thirdTabIndicatorView = tabWidget.getChildTabViewAt(2);
        // Both local tabs light the first indicator. For example,
        // "JalrevikSelectorTabRemoteSourcesFragment" sets index 1 on and indexes 0 and 2 off. A
        // tab id matching none of the three branches leaves all backgrounds unchanged.
        if (tabId.equals("JalrevikSelectorTabLocalSourcesFragment") || tabId.equals("JalrevikSelectorTabLocalPlayersFragment")) {
            if (firstTabIndicatorView != null) {
                firstTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_on));
            }
            
            if (secondTabIndicatorView != null) {
                secondTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_off));
            }
            
            if (thirdTabIndicatorView != null) {
                thirdTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_off));
            }
        } else if (tabId.equals("JalrevikSelectorTabRemoteSourcesFragment")) {
            if (firstTabIndicatorView != null) {
                firstTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_off));
            }
            
            if (secondTabIndicatorView != null) {
                secondTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_on));
            }
            
            if (thirdTabIndicatorView != null) {
                thirdTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_off));
            }
        } else if (tabId.equals("JalrevikSelectorTabChannelSourcesFragment")) {
            if (firstTabIndicatorView != null) {
                firstTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_off));
            }
            
            if (secondTabIndicatorView != null) {
                secondTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_off));
            }
            
            if (thirdTabIndicatorView != null) {
                thirdTabIndicatorView.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_background_on));
            }
        }
    }

    /**
     * Requires lastTab to be set and its fragment to be a SelectorTabListFragment. Otherwise the
     * call throws NullPointerException or ClassCastException.
     */
    public boolean handleBackButtonPress() {
        return ((SelectorTabListFragment) lastTab.fragment).handleBackButtonPress();
    }

    /**
     * Has the same precondition on lastTab as handleBackButtonPress.
     */
    public void handleRefresh() {
        ((SelectorTabListFragment) lastTab.fragment).handleRefresh();
    }

    /**
     * fragment stays null until the tab is first shown or a fragment saved under its tag is found
     * by addTab.
     */
    private static final class TabInfo {

        private String tag;
        private Class<?> clazz;
        private Bundle args;
        private Fragment fragment;

        private TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }

        @Override
        public String toString() {
            return "[tag=" + tag + ",clazz=" + clazz + "]";
        }

    }

    /**
     * Supplies an empty zero-size view for every tab, so the TabHost draws no content of its own.
     */
    private static final class DummyTabFactory implements TabHost.TabContentFactory {

        private Context context;

        private DummyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

}
