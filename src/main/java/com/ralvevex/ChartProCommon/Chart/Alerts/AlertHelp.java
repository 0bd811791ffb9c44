/*
 * Shows a three-page help screen for alerts in a swipeable pager with Next and Previous buttons.
 * onCreate connects the pager to SectionsPagerAdapter, which makes one PlaceholderFragment per
 * page. Each fragment inflates its own section layout from the position stored in its arguments.
 * The buttons move the pager one page at a time. Both the button handlers and the page-change
 * listener call updateNavButtons, so the buttons' visibility follows the current page whether the
 * user taps or swipes.
 */
package com.ralvevex.ChartProCommon.Chart.Alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvevex.ChartProCommon.LayoutRes;
import com.ralvevex.ChartProCommon.MenuRes;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.ViewIds;
import com.ralvevex.ChartProCommon.Misc.BaseAdActivity;
import com.ralvevex.ChartProCommon.Misc.ToolbarPanel;

public class AlertHelp extends BaseAdActivity {

	private final int pageCount = 3;
	private SectionsPagerAdapter pagerAdapter;
	private ViewPager pager;
	
	/**
	 * Hides Next on the last page and Previous on the first. The literal 2 is the last index for
	 * the three pages in pageCount, so changing the page count means changing this bound too. For
	 * example, index 0 shows only Next, 1 shows both, and 2 shows only Previous.
	 */
	private void updateNavButtons(int index) {
		Button forwardButton = (Button)findViewById(ViewIds.nextButton);
		forwardButton.setVisibility(index < 2 ? View.VISIBLE : View.GONE);
		Button backButton = (Button)findViewById(ViewIds.prevButton);
		backButton.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.alertHelp);
		
		ToolbarPanel adsManager = getAdsManager();
		adsManager.setBackVisible(true);
		adsManager.setTitleRes(StringIds.alertHelpTitle);
		
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager)findViewById(ViewIds.helpPager);
		pager.setAdapter(pagerAdapter);

		Button nextButton = (Button)findViewById(ViewIds.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newIndex = pager.getCurrentItem()+1;
				pager.setCurrentItem(newIndex);
				updateNavButtons(newIndex);
			}
		});
		
		Button prevButton = (Button)findViewById(ViewIds.prevButton);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newIndex = pager.getCurrentItem()-1;
				pager.setCurrentItem(newIndex);
				updateNavButtons(newIndex);
			}
		});
		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				updateNavButtons(index);
			}
			
			// While a page is dragged, position is the first page being displayed, so the buttons
			// can switch before the swipe settles.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				updateNavButtons(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// Sets the buttons for the first page before any page change is reported.
		updateNavButtons(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.alertHelp, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The close item ends the activity, and every item is still passed on to the base class
		// afterwards.
		if (item.getItemId() == ViewIds.closeMenuItem) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles exist only for positions 0 to 2; any other position gets null.
			switch (position) {
			case 0:
				return "SECTION 1";
			case 1:
				return "SECTION 2";
			case 2:
				return "SECTION 3";
			}
			return null;
		}
	}
	
	public static class PlaceholderFragment extends Fragment {
		/**
		 * Stores the page index under "section_number" in the arguments Bundle, which the
		 * framework keeps when it recreates the fragment, so onCreateView can read the index back.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// -1 marks a fragment created without arguments; for that fragment no view is inflated
			// and null is returned.
			int section = -1;
			if (getArguments() != null) 
				section = getArguments().getInt("section_number");
			
			int resID = 0;
			switch (section) {
				case 0:
					resID = LayoutRes.alertHelpSection1;
					break;
				
				case 1:
					resID = LayoutRes.alertHelpSection2;
					break;
					
				case 2:
					resID = LayoutRes.alertHelpSection3;
					break;
			}
			
			return section >= 0 ? inflater.inflate(resID,container,false) : null;
		}
	}
}
