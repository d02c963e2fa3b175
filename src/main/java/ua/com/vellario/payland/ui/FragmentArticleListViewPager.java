/*
 * Shows product groups in a ViewPager, one FragmentArticleListPage per group, using names and ids
 * from Terminal. With three or more groups it fakes endless scrolling: it reports groups ×
 * (LOOPS_COUNT + 1) pages, maps each position to a group by modulo and starts in the middle. With
 * fewer than three groups LOOPS_COUNT drops to 0, so pages map one-to-one to groups. If there are
 * no group names, the pager is hidden.
 */
package ua.com.vellario.payland.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;

/* Фрейм-пейджер со страницами списков продуктов по группам */
public class FragmentArticleListViewPager extends Fragment{

	ViewPager pager;
	PagerAdapter pagerAdapter;
	/**
	 * LOOPS_COUNT is an instance field that onCreateView sets to 0 for small group counts. The
	 * adapter's getCount reads it, so both use the same value.
	 */
	public int LOOPS_COUNT = 1000;
	private int LOOPS_MIN = 3; // Минимальное количество страниц, для которых применяем цикличный режим

	private String[] groupNames;
	private Integer[] groupIds;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.viewpager, null);
		
	    groupNames = Terminal.getInstance().getProductGroups();
	    groupIds = Terminal.getInstance().getProductGroupIds();
		pager = (ViewPager) v.findViewById(R.id.pager);
		
		if (groupNames!=null) {
			if (groupNames.length < LOOPS_MIN) {
				// For example, with 2 groups the count is 2 × (0 + 1) = 2 and the start item is 2
				// × 0 / 2 = 0, so there is no wrap-around.
				LOOPS_COUNT = 0; 
			}
			pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
			pager.setAdapter(pagerAdapter);
			// For example, with 5 groups the count is 5 × 1001 = 5005 and the start is 5 × 1000 /
			// 2 = 2500. Since 2500 % 5 = 0, the first group shows, with about 2500 pages to scroll
			// each way.
			pager.setCurrentItem(groupNames.length * LOOPS_COUNT / 2, false);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageSelected(int position) {
				}
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				public void onPageScrollStateChanged(int state) {
				}
			});
		} else {
			pager.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			int positionGrp;
			// Below three groups, positions run from 0 to length − 1 and are already group
			// indexes; otherwise the modulo turns position 2501 with 5 groups into group 1.
			if (groupNames.length < LOOPS_MIN) {
				positionGrp = position; 
			} else {
				positionGrp = position % groupNames.length;
			}
			
			FragmentArticleListPage fragment = new FragmentArticleListPage();
			Bundle args = new Bundle();
			// groupIds is indexed with the same position as groupNames, so the two arrays must be
			// parallel and the same length. Out-of-range positions get a page without group
			// arguments, which then queries group 0.
			if ((groupNames!=null) && (positionGrp < groupNames.length)){
				args.putString(FragmentArticleListPage.GROUP_NAME, groupNames[positionGrp]);
				args.putInt(FragmentArticleListPage.GROUP_ID, groupIds[positionGrp]);
			}
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public int getCount() {
			return groupNames == null? 0: (groupNames.length * (LOOPS_COUNT + 1));
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			int positionGrp;
			if (groupNames.length < LOOPS_MIN) {
				positionGrp = position;
			} else {
				positionGrp = position % groupNames.length;
			}
			
			// An out-of-range position gets an empty title rather than an exception.
			return ((groupNames!=null) 
					&& (positionGrp < groupNames.length))? groupNames[positionGrp] : "";
		}
	}

}
