/*
 * Pages a growing and shrinking set of file-browsing fragments, each paired with a tab in a custom
 * tab layout. Every added fragment gets a fresh integer id from a counter that is never reused.
 * The id list gives page order, and the sparse array maps each id to its fragment. The underlying
 * FragmentPagerAdapter sees the id rather than the page position, so a fragment keeps its identity
 * when tabs before it close.
 */
package app.explorer.ui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fm.file.manager.view.MyTabLayout;

import java.util.ArrayList;
import java.util.List;

import app.files.BaseFileFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final SparseArray<BaseFileFragment> fragments;
    private final List<Integer> fragmentIds;
    private final MyTabLayout tabLayout;
    private final ViewPager viewPager;
    private int nextId = 0;

    public TabPagerAdapter(FragmentManager fm, final MyTabLayout tabLayout, final ViewPager viewPager) {
        // Only the visible page is resumed, and the other pages are held at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        fragments = new SparseArray<>();
        fragmentIds = new ArrayList<>();
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return fragmentIds.size();
    }

    @Override
    public int getItemPosition(Object object) {
        BaseFileFragment fragment = (BaseFileFragment) object;
        int id = fragment.getTabId();
        int position = fragmentIds.indexOf(id);
        // Returning POSITION_NONE for an id no longer in the list makes the pager destroy that
        // fragment's page after notifyDataSetChanged.
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Fragments are keyed by their tab id, not by their page position
        BaseFileFragment fragment = (BaseFileFragment) super.instantiateItem(container, fragmentIds.get(position));
        // Passing the id to the superclass means getItem receives the id and the fragment tag is
        // built from it. Storing the id on the fragment lets getItemPosition find it later.
        fragment.setTabId(fragmentIds.get(position));
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        BaseFileFragment fragment = (BaseFileFragment) obj;
        return fragment.getView() == view;
    }

    public void addFragment(BaseFileFragment fragment) {
        addFragmentTab(fragment, true);
    }

    public void addFragmentTab(BaseFileFragment fragment, boolean animateTransition) {
        // The post-increment keeps ids unique for the adapter's whole life, even after tabs are
        // closed.
        final int fragmentId = nextId++;
        fragments.put(fragmentId, fragment);
        fragmentIds.add(fragmentId);
        // Closes the currently selected tab
        View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = tabLayout.getSelectedTabPosition();
                final int fragmentId = getFragmentId(pos);
                BaseFileFragment fragment = fragments.get(fragmentId);
                if (fragment != null) {
                    fragment.exitSelectionMode();
                }
                tabLayout.removeTabAt(pos);
                fragments.remove(fragmentId);
                fragmentIds.remove(pos);
                notifyDataSetChanged();
                int position;
                // Chooses the page to show after closing. Closing the tab at 3 moves to 2, while
                // closing at 0 or 1 keeps that index, which now holds the tab that followed.
                if (pos - 1 > 0) {
                    position = pos - 1;
                } else {
                    position = pos;
                }
                viewPager.setCurrentItem(position);
            }
        };
        // The pager is told about the new page before the matching tab is added.
        notifyDataSetChanged();
        tabLayout.addTab(fragment.getTitle(),
                closeClickListener,
                fragmentId,
                animateTransition);
    }

    public List<Integer> getFragmentIds() {
        // Returns the live list, so changes made through it change page order.
        return fragmentIds;
    }

    @Override
    public BaseFileFragment getItem(int fragmentId) {
        return fragments.get(fragmentId);
    }

    public int getFragmentId(int position) {
        return fragmentIds.get(position);
    }
}
