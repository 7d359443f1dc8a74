/*
 * Shows a list of currencies and hands the tapped one back to the hosting activity as an intent
 * result. The arguments decide where the list comes from. A string array keyed by String[]'s class
 * name lists the codes to show, in that order. Otherwise KEY_FRAGMENT_TYPE picks the supported set
 * (0) or the full set (1), and onPrepareOptionsMenu mirrors that choice to hide or show search.
 * Every source ends in setupList, which fetches the locale currency code and a code-to-currency
 * map before building the adapter; until then adapter is null, so the search listeners check for
 * it.
 */
package me.lam.financemanager.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.trello.rxlifecycle.FragmentEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.faces.adapters.CurrencyAdapter;
import me.lam.financemanager.faces.adapters.RecyclerItemTouchListener;
import me.lam.financemanager.utils.CurrencyHelper;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * A fragment used to display a list of currencies, from which a user may
 * select one.
 */
public class ChooseCurrencyFragment extends BaseFragment {
	@Bind(R.id.recycler_view)
	RecyclerView mRecyclerView;

	/**
	 * Created inside setupList's innermost callback and null until that callback fires.
	 */
	private CurrencyAdapter adapter;

	private void loadAllCurrencies() {
		CurrencyHelper.loadCurrencies(this, new CurrencyHelper.Callback<List<Currency>>() {
			@Override
			public void onResult(final List<Currency> currencies) {
				setupList(currencies);
			}
		});
	}

	/**
	 * Chains two CurrencyHelper lookups, the locale code and then the currency map, and wires the
	 * RecyclerView only in the second callback, because the adapter needs the list, the map and
	 * the locale code together.
	 */
	private void setupList(final List<Currency> currencies) {
		CurrencyHelper.loadLocaleCurrencyCode(this, new CurrencyHelper.Callback<String>() {
			@Override
			public void onResult(final String localCurrencyCode) {
				CurrencyHelper.loadCurrencyMap(ChooseCurrencyFragment.this,new CurrencyHelper.Callback<Map<String, Currency>>() {
					@Override
					public void onResult(Map<String, Currency> currencyMap) {
						adapter=new CurrencyAdapter(ChooseCurrencyFragment.this,currencies,currencyMap,localCurrencyCode);
						mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
						mRecyclerView.setHasFixedSize(true);
						mRecyclerView.setAdapter(adapter);
						mRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(
								mRecyclerView, new RecyclerItemTouchListener.ItemClickListener() {

							@Override
							public void onItemClick(RecyclerView recyclerView, View view, int position) {
								//Return the chosen currency to the owning activity
								final Currency selectedCurrency=adapter.getCurrency(position);
								// A null currency for the tapped position leaves the screen open
								// with no result set.
								if(selectedCurrency!=null) {
									final Intent intent = getActivity().getIntent();
									// The extra is keyed by Currency's class name, so the caller
									// must read it back with that same key; the activity's own
									// launching intent is reused as the result intent.
									intent.putExtra(Currency.class.getName(), selectedCurrency);
									getActivity().setResult(Activity.RESULT_OK, intent);
									// The back path closes the screen only after the result has
									// been set.
									getActivity().onBackPressed();
								}
							}

							@Override
							public void onItemLongClick(RecyclerView recyclerView, View view, int position) {
							}
						}));
						//Only the full currency list gets a scrollbar with an indicator
						if(getArguments().containsKey("KEY_FRAGMENT_TYPE")){
							final int type=getArguments().getInt("KEY_FRAGMENT_TYPE");
							// Type 0 lists get no drag scrollbar.
							if(type==1){
								new com.turingtechnologies.materialscrollbar.DragScrollBar(getContext(), mRecyclerView, true)
										.setIndicator(new com.turingtechnologies.materialscrollbar.AlphabetIndicator(getContext()), true);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * The mapping runs on Schedulers.computation(). The subscription is dropped at DESTROY_VIEW, so
	 * setupList is not reached once the view is gone.
	 */
	private void loadCurrenciesByCode(final String[] codeArray) {
		CurrencyHelper.loadCurrencies(this, new CurrencyHelper.Callback<List<Currency>>() {
			@Override
			public void onResult(final List<Currency> currencies) {
				Observable.just(codeArray)
						.subscribeOn(Schedulers.computation())
				   .observeOn(Schedulers.computation())
				   .map(new Func1<String[], List<Currency>>() {
					   @Override
					   public List<Currency> call(String[] codeArray) {
						   //Keep the currencies in the order of the given codes
						   final List<Currency> currencyList = new ArrayList<Currency>();
						   // The outer loop over codes fixes the order: codes {"EUR","USD"} give
						   // EUR then USD, whatever order the loaded list has. A code with no
						   // match is dropped, and a code listed twice appears twice.
						   for (String code : codeArray) {
							   for (Currency currency : currencies) {
								   if (currency.getCode().equals(code)) {
									   currencyList.add(currency);
								   }
							   }
						   }
						   return currencyList;
					   }
				   })
				   .compose(ChooseCurrencyFragment.this.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
				   .subscribe(new Action1<List<Currency>>() {
					   @Override
					   public void call(List<Currency> orderedCurrencies) {
						   setupList(orderedCurrencies);
					   }
				   });
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.search, menu);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// findItem returns null when the menu lacks the id, and then no search behaviour is
		// attached.
		if (searchItem != null) {
			final SearchView searchView = (SearchView) searchItem.getActionView();
			ButterKnife.findById(searchView, R.id.search_src_text).setLongClickable(false);
			searchView.setQueryHint(searchView.getResources().getString(R.string.currency));
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						//Collapse the search box and show the whole list again
						searchView.setIconified(true);
						searchView.clearFocus();
						if (adapter != null) {
							adapter.resetFilter();
						}
					}
				}
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(final String query) {
					// Submitting collapses the view and restores the full list instead of keeping
					// the filter. Returning false leaves the SearchView's default submit handling
					// in place.
					searchView.setIconified(true);
					searchView.clearFocus();
					if (adapter != null) {
						adapter.resetFilter();
					}
					return false;
				}

				@Override
				public boolean onQueryTextChange(final String newText) {
					// Filtering runs on every keystroke and is skipped while the list is still
					// loading.
					if (adapter != null) {
						adapter.filter(newText);
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// A code array wins over KEY_FRAGMENT_TYPE, the same precedence as onViewReady; with
		// neither key the item keeps its inflated visibility.
		if(getArguments().containsKey(String[].class.getName())){
			searchItem.setVisible(false);
		}else if(getArguments().containsKey("KEY_FRAGMENT_TYPE")){
			final int fragmentType=getArguments().getInt("KEY_FRAGMENT_TYPE");
			switch (fragmentType){
				case 0:
					searchItem.setVisible(false);
					break;
				case 1:
					searchItem.setVisible(true);
					break;
				default:
					// Types other than 0 and 1 are rejected with an exception.
					throw new RuntimeException();
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_choose_currency, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		ButterKnife.bind(this, view);
		// ButterKnife fills mRecyclerView before the superclass call runs.
		super.onViewCreated(view, savedInstanceState);
	}

	private void loadSupportedCurrencyList(){
		CurrencyHelper.loadSupportedCurrencies(this,new CurrencyHelper.Callback<List<Currency>>() {
			@Override
			public void onResult(final List<Currency> currencies) {
				setupList(currencies);
			}
		});
	}

	@Override
	protected void onViewReady(final View view, final Bundle savedInstanceState) {
		// The code array takes precedence. If the key is present but holds null, an exception is
		// thrown; if neither key is present, nothing is loaded.
		if(getArguments().containsKey(String[].class.getName())){
			final String[] codeArray = getArguments().getStringArray(String[].class.getName());
			if(codeArray!=null) {
				loadCurrenciesByCode(codeArray);
			}else{
				throw new RuntimeException();
			}
		}else if(getArguments().containsKey("KEY_FRAGMENT_TYPE")){
			final int fragmentType=getArguments().getInt("KEY_FRAGMENT_TYPE");
			switch (fragmentType){
				case 0:
					loadSupportedCurrencyList();
					break;
				case 1:
					loadAllCurrencies();
					break;
				default:
					throw new RuntimeException();
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enabling the options menu makes the framework call onCreateOptionsMenu and
		// onPrepareOptionsMenu for this fragment.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		// The generated binder sets mRecyclerView to null here, so the field is null once the view
		// is gone.
		ButterKnife.unbind(this);
		super.onDestroyView();
	}
}
