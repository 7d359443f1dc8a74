/*
 * Hosts four expense pages in a tabbed ViewPager and passes refresh and filter calls on to each
 * added page. setupViewPager builds the pager lazily once the fragment is visible and its view is
 * bound, and the selected page index is saved to and restored from default shared preferences. A
 * SearchView in the options menu feeds filter. A String event on the event bus can set a pending
 * search tag, which the page-selection handler and onQueryTextChange then consume to apply a
 * filter type together with a query. The search item's visibility depends on a count of tagged
 * non-positive expense balances, so Balance events and refresh invalidate the menu.
 */
package me.lam.financemanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import de.greenrobot.dao.query.WhereCondition;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding.support.v4.view.RxViewPager;
import com.trello.rxlifecycle.FragmentEvent;

import me.lam.financemanager.R;
import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.faces.adapters.TabPagerAdapter;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ExpensesFragment extends BaseFragment{
	/**
	 * Null until setupViewPager builds it and again after onDestroyView; refresh and filter do
	 * nothing while it is null.
	 */
	private TabPagerAdapter pagerAdapter;
	/**
	 * Set in onCreateOptionsMenu. Between onSearchEvent and the next query change, its tag holds a
	 * pending {filterType, query} pair.
	 */
	private SearchView searchView;

	@Bind(R.id.expenses_tabs)
	TabLayout mTabLayout;

	@Bind(R.id.expenses_view_pager)
	ViewPager mViewPager;

	/**
	 * Does nothing when search is already collapsed; otherwise it passes a null type and a null
	 * query to every page.
	 */
	private void clearSearch(){
		if(searchView!=null && !searchView.isIconified()){
			//Collapse the search box and clear the filter
			searchView.setIconified(true);
			searchView.clearFocus();
			filter(null, null);
		}
	}

	/**
	 * Only stores the tag and moves to page 0; the page-selection subscriber in setupViewPager
	 * reads the tag and expands the search.
	 */
	private void restoreSearchTag(final String[] searchTag){
		if(searchView!=null) {
			searchView.setTag(searchTag);
			//Go to the first page
			mViewPager.setCurrentItem(0);
		}
	}

	//Builds the expense pages once and restores the last selected page
	private void setupViewPager(){
		// The pager is built once. This runs from both onViewReady and setUserVisibleHint, and the first call that
		// passes all three checks builds it.
		if(getUserVisibleHint() && mViewPager!=null && pagerAdapter==null){
			pagerAdapter=new TabPagerAdapter(getFragmentManager(), mViewPager);
			pagerAdapter.addFragment(Fragment.instantiate(getActivity(), ExpenseListFragment.class.getName(), null), getString(R.string.title_daily));
			pagerAdapter.addFragment(Fragment.instantiate(getActivity(), DailyExpensesFragment.class.getName(), null),
					getString(R.string.title_monthly));
			pagerAdapter.addFragment(Fragment.instantiate(getActivity(), YearlyExpensesFragment.class.getName(), null),
					getString(R.string.title_yearly));
			pagerAdapter.addFragment(Fragment.instantiate(getActivity(), AllExpensesFragment.class.getName(), null),
					getString(R.string.title_summary));
			// The limit equals the page count (four here), so every page stays attached and
			// refresh and filter reach all of them.
			mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
			mViewPager.setAdapter(pagerAdapter);
			// Restores the saved page without animation, or page 0 when nothing is stored.
			mViewPager.setCurrentItem(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("KEY_EXPENSES_VIEW_PAGER_INDEX", 0),
					false);
			RxViewPager.pageSelections(mViewPager).compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
					.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
				@Override
				public void call(Integer position) {
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
							.putInt("KEY_EXPENSES_VIEW_PAGER_INDEX", position).apply();
					if(searchView!=null){
						// With no pending tag, a page switch ends any open search.
						if(searchView.getTag()==null){
							clearSearch();
						}else{
							//A pending search tag holds the filter type and the query text
							final String[] tag=(String[]) searchView.getTag();
							searchView.setIconified(false);
							// setQuery with submit false fires onQueryTextChange, which applies
							// the tag's filter type and then clears the tag.
							searchView.setQuery(tag[1], false);
							// Hiding the keyboard is posted so it runs after the expansion,
							// leaving the query visible without the keyboard.
							searchView.post(new Runnable() {
								@Override
								public void run() {
									((InputMethodManager) searchView.getContext()
											.getSystemService(Context.INPUT_METHOD_SERVICE))
											.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
								}
							});
						}
					}
				}
			});
			// Screens wider than 480 pixels get fixed tabs: 720 px gives MODE_FIXED, while 480 px
			// gives MODE_SCROLLABLE.
			mTabLayout.setTabMode(getActivity().getResources().getDisplayMetrics().widthPixels > 480
					? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
			mTabLayout.setupWithViewPager(mViewPager);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_expenses, container, false);
	}

	@Override
	public void refresh(){
		if(getActivity()!=null){
			// Invalidating the menu re-runs onPrepareOptionsMenu, which recounts balances for the
			// search item.
			getActivity().supportInvalidateOptionsMenu();
		}
		if(pagerAdapter!=null){
			final int count=pagerAdapter.getCount();
			for(int index=0;index<count;index++){
				// Only BaseFragment pages passing isAdded() are refreshed. The same rule applies to
				// filter.
				if(pagerAdapter.getItem(index) instanceof BaseFragment){
					final BaseFragment fragment=(BaseFragment) pagerAdapter.getItem(index);
					if(fragment.isAdded()){
						fragment.refresh();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Registration here must stay paired with the unregister in onDestroy().
		EventBus.getInstance().register(this);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu){
		//The search item is only shown on the first page when there are balances
		DatabaseManager.queryFromFragment(this, Balance.class,
				new DatabaseManager.DaoFunction<BalanceDao, Long>() {
			@Override
			public Long apply(BalanceDao dao) {
				// Counts only the balances that match the DAO's tagged-non-positive-expense
				// condition.
				return dao.queryBuilder().where(dao.queryTaggedNonPositiveExpense(), new WhereCondition[0]).count();
			}
		}, new DatabaseManager.ResultCallback<Long>() {
			@Override
			public void onResult(Long count) {
				if(getActivity() instanceof MainActivity){
					final ViewPager pager=((MainActivity) getActivity()).getViewPager();
					if(pager!=null){
						final MenuItem searchItem=menu.findItem(R.id.action_search);
						if(searchItem!=null){
							// Shown only when at least one such balance exists and the activity's
							// own pager is on its first page; a null count hides it.
							searchItem.setVisible(count!=null && count>0L && pager.getCurrentItem()==0);
						}
					}
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater){
		inflater.inflate(R.menu.activity_main_menu, menu);
		final MenuItem searchItem=menu.findItem(R.id.action_search);
		if(searchItem!=null){
			searchView=(SearchView) searchItem.getActionView();
			if(searchView!=null){
				final View searchTextView=ButterKnife.findById(searchView, R.id.search_src_text);
				if(searchTextView!=null){
					searchTextView.setLongClickable(false);
				}
				searchView.setQueryHint(searchView.getResources().getString(R.string.action_search));
				searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus collapses search, clears every page's filter and shows the
						// main floating action button again.
						if(!hasFocus){
							searchView.setIconified(true);
							searchView.clearFocus();
							filter(null, null);
							if(getActivity() instanceof MainActivity){
								((FloatingActionButton) ButterKnife.findById(getActivity(), R.id.main_fab)).show();
							}
						}
						//Hide the navigation while searching
						if(getActivity() instanceof MainActivity){
							ButterKnife.findById(getActivity(), R.id.main_nav_view)
									.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
							final android.support.v7.app.ActionBar actionBar=((MainActivity) getActivity()).getSupportActionBar();
							if(actionBar!=null){
								// The action bar shows home only while search has focus.
								actionBar.setDisplayShowHomeEnabled(hasFocus);
							}
						}
					}
				});
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						// Submitting ends the search and drops the filter instead of keeping it.
						searchView.setIconified(true);
						searchView.clearFocus();
						filter(null, null);
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Without a pending tag, typing filters with no type. A tag applies its
						// type to this one change and is then cleared, so later keystrokes filter
						// with a null type.
						if(searchView.getTag()==null){
							filter(null, newText);
						}else{
							//The first entry of a pending search tag is the filter type
							final int filterType=Integer.parseInt(((String[]) searchView.getTag())[0]);
							filter(filterType, newText);
							searchView.setTag(null);
						}
						return false;
					}
				});
			}
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState){
		ButterKnife.bind(this, view);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void filter(Integer filterType, String query){
		if(pagerAdapter!=null){
			final int count=pagerAdapter.getCount();
			for(int index=0;index<count;index++){
				if(pagerAdapter.getItem(index) instanceof BaseFragment){
					final BaseFragment fragment=(BaseFragment) pagerAdapter.getItem(index);
					if(fragment.isAdded()){
						fragment.filter(filterType, query);
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		switch(item.getItemId()){
			case R.id.action_settings:
				if(getActivity() instanceof MainActivity){
					((MainActivity) getActivity()).openSettings();
				}
				break;
			case R.id.action_share:
				if(getActivity() instanceof MainActivity){
					((MainActivity) getActivity()).shareApp();
				}
				break;
			default:
				break;
		}
		// The superclass result is returned for every item, including the two handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onViewReady(final View view, final Bundle savedInstanceState){
		// Covers the case where the visible hint was set before the view existed; once the pager
		// is built, setupViewPager ignores repeat calls.
		setupViewPager();
	}

	@Override
	public void onDestroyView(){
		ButterKnife.unbind(this);
		// A new view gets a new pager, which setupViewPager fills only without an adapter.
		pagerAdapter=null;
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		// This may arrive before the view exists; setupViewPager's checks make early or repeated
		// calls do nothing.
		setupViewPager();
	}

	//Events for this class carry a search tag after the class name, separated by ';'
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSearchEvent(String event){
		// Acts only while visible. The event "<class name>;2;food" leaves "2;food" after the first
		// ';', giving the tag {"2","food"}, which is later read as filter type 2 with the query
		// food. Because the prefix comes from getClass(), a subclass only handles events that
		// start with its own name.
		if(getUserVisibleHint() && !TextUtils.isEmpty(event) && event.startsWith(getClass().getName()) && getActivity()!=null){
			restoreSearchTag(event.substring(event.indexOf(";") + ";".length()).split(";"));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBalanceEvent(Balance balance){
		// Only balances that count toward the search-item condition trigger a menu refresh.
		if(getUserVisibleHint() && balance.isTaggedNonPositiveExpense() && getActivity()!=null){
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onPause(){
		// Search is closed on pause, so no filter stays applied when the fragment comes back.
		clearSearch();
		super.onPause();
	}

	@Override
	public void onDestroy(){
		// Matches the register call in onCreate(Bundle).
		EventBus.getInstance().unregister(this);
		super.onDestroy();
	}
}
