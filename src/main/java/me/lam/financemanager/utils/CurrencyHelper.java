/*
 * Loads the currency list from JSON text returned by a native method, parses it on a computation
 * thread, sorts it by code and caches it in a static field. Results reach callers through Callback
 * on the main thread. Each load has an activity overload bound to DESTROY and a fragment overload
 * bound to DESTROY_VIEW, so a destroyed caller gets no result. Map, locale-code and
 * supported-subset lookups are built on top of the cached list. The chosen code is kept in default
 * SharedPreferences under "currency-code". initDefaultCurrency creates the main-thread Handler
 * that every cache hit posts through, so it must run before any load that finds the cache filled.
 */
package me.lam.financemanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import rx.functions.Func1;
import rx.functions.Func2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import me.lam.financemanager.daos.Currency;

import org.json.JSONArray;
import org.json.JSONException;

public class CurrencyHelper {

    static {
        // Runs when the class is first initialized, before getCurrencyJsonData can be called; if
        // the library cannot be loaded, class initialization fails.
        System.loadLibrary("native");
    }

    public interface Callback<T> {
        void onResult(final T result);
    }


    /**
     * The order of this array is the order of the list that loadSupportedCurrencies returns.
     */
    private static final String[] supportedCodes = new String[]{
            "USD", // United States
            "EUR", // Europe
            "GBP", // British
            "JPY", // Japan
            "CNY", // China
            "CAD", // Canada
            "AUD", // Australia
            "CHF", // Switzerland
            "HKD", // Hong Kong
    };

    /**
     * Assigned only inside initDefaultCurrency; the cache-hit branches of both loadCurrencies
     * overloads post through it.
     */
    private static Handler mainHandler;
    /**
     * Null until the first load delivers its result; it is written on the main thread in the
     * subscriber. If two loads start before either finishes, both parse the JSON and the later one
     * overwrites the cache.
     */
    private static List<Currency> currencyCache;

    /**
     * Returns JSON array text; parseCurrencies expects each element to carry the code, symbol,
     * name and country fields it reads.
     */
    private static native String getCurrencyJsonData(Context context);

    /**
     * Returns "USD" when nothing has been stored under "currency-code".
     */
    public static String getCurrencyCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("currency-code","USD");
    }

    public static void setCurrencyCode(Context context,String currencyCode) {
        // apply() writes to disk asynchronously; the in-memory value is visible to the next read
        // at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("currency-code",currencyCode).apply();
    }


    public static void initDefaultCurrency(final com.trello.rxlifecycle.components.support.RxAppCompatActivity activity) {
        // The class lock together with the null check makes only the first call create the Handler
        // and seed the preference. Later calls do nothing, even if the preference is still empty.
        synchronized (CurrencyHelper.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // Runs only when the stored code is null or empty. loadLocaleCurrencyCode may
                // report several codes, and each one overwrites the last, so the preference ends
                // with the last match in code order.
                if (TextUtils.isEmpty(preferences.getString("currency-code", null))) {
                    CurrencyHelper.loadLocaleCurrencyCode(activity, new Callback<String>() {
                        @Override
                        public void onResult(String currencyCode) {
                            preferences.edit().putString("currency-code", currencyCode).apply();
                        }
                    });
                }
            }
        }
    }

    /**
     * Reuses the fragment overload of loadCurrencies, then builds a code-to-currency Hashtable on
     * a computation thread and delivers it on the main thread. Nothing is delivered once the
     * fragment's view is destroyed.
     */
    public static void loadCurrencyMap(final com.trello.rxlifecycle.components.support.RxFragment fragment, final Callback<Map<String, Currency>> callback) {
        CurrencyHelper.loadCurrencies(fragment, new CurrencyHelper.Callback<List<Currency>>() {
            @Override
            public void onResult(List<Currency> result) {
                // The whole list is emitted as a single item
                rx.Observable.<List<Currency>>just(result)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .map(new Func1<List<Currency>, Map<String, Currency>>() {
                            @Override
                            public Map<String, Currency> call(List<Currency> currencies) {
                                Map<String, Currency> map = new Hashtable<String, Currency>();
                                for (Currency currency : currencies) {
                                    // Keyed by getCode(), so a later currency with the same key replaces
                                    // an earlier one. Hashtable throws on a null key or value.
                                    map.put(currency.getCode(), currency);
                                }
                                return map;
                            }
                        }).compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1<Map<String, Currency>>() {
                            @Override
                            public void call(Map<String, Currency> currencyMap) {
                                callback.onResult(currencyMap);
                            }
                        });
            }
        });
    }

    /**
     * Looks up a drawable named "ic_currency_" plus the lowercased code; for example, "USD" gives
     * ic_currency_usd. getIdentifier returns 0 when no such drawable exists, and in that case the
     * code is logged and 0 is returned.
     */
    public static int getCurrencyIconId(Context context,String currencyCode){
        if(context.getResources().getIdentifier("ic_currency_"+currencyCode.toLowerCase(), "drawable", context.getPackageName())==0){
            com.orhanobut.logger.Logger.d("currencyCode:"+currencyCode);
        }
        return context.getResources().getIdentifier("ic_currency_"+currencyCode.toLowerCase(), "drawable", context.getPackageName());
    }

    /**
     * On a cache hit the callback is still posted to the main thread, so it never runs inside this
     * call. On a miss the native call runs on the calling thread, while parsing and sorting run on
     * a computation thread.
     */
    public static void loadCurrencies(final com.trello.rxlifecycle.components.support.RxAppCompatActivity activity, final Callback<List<Currency>> callback) {
        if (currencyCache == null) {
            final String json = getCurrencyJsonData(activity);
            rx.Observable.just(json)
                    .subscribeOn(rx.schedulers.Schedulers.computation())
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .map(new Func1<String, List<Currency>>() {
                        @Override
                        public List<Currency> call(String s) {
                            List<Currency> currencies = parseCurrencies(activity, s);
                            // Ascending by getCode() in String order, which is case-sensitive.
                            Collections.sort(currencies, new Comparator<Currency>() {
                                @Override
                                public int compare(Currency lhs, Currency rhs) {
                                    return lhs.getCode().compareTo(rhs.getCode());
                                }
                            });
                            return currencies;
                        }
                    })
                    .compose(activity.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<List<Currency>>() {
                        @Override
                        public void call(List<Currency> currencies) {
                            // The cache is filled only here, at delivery, so an interrupted load
                            // leaves it null and the next call parses again.
                            currencyCache = currencies;
                            callback.onResult(currencies);
                        }
                    });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(currencyCache);
                }
            });
        }
    }

    /**
     * Reports the code of every currency whose country code equals the locale's country. The
     * callback runs once per match in code order, or not at all if none match.
     */
    public static void loadLocaleCurrencyCode(final com.trello.rxlifecycle.components.support.RxAppCompatActivity activity, final Callback<String> callback) {
        loadCurrencies(activity, new Callback<List<Currency>>() {
            @Override
            public void onResult(List<Currency> result) {
                rx.Observable.from(result)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .filter(new Func1<Currency, Boolean>() {
                            @Override
                            public Boolean call(Currency currency) {
                                // The country is read from the activity's configuration again for
                                // each currency.
                                return currency.getCountryCode().equals(getCountryCode(activity));
                            }
                        })
                        .map(new Func1<Currency, String>() {
                            @Override
                            public String call(Currency currency) {
                                return currency.getCode();
                            }
                        })
                        .compose(activity.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1<String>() {
                            @Override
                            public void call(String code) {
                                callback.onResult(code);
                            }
                        });
            }
        });
    }

    /**
     * Same as the activity overload, but it reads context from fragment.getActivity() and is bound to
     * DESTROY_VIEW. Both overloads share currencyCache, so whichever finishes first fills it for
     * the other.
     */
    public static void loadCurrencies(final com.trello.rxlifecycle.components.support.RxFragment fragment, final Callback<List<Currency>> callback) {
        if (currencyCache == null) {
            // fragment.getActivity() must be non-null here and in the parse step, which means the
            // fragment must be attached.
            final String json = getCurrencyJsonData(fragment.getActivity());
            rx.Observable.just(json)
                    .subscribeOn(rx.schedulers.Schedulers.computation())
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .map(new Func1<String, List<Currency>>() {
                        @Override
                        public List<Currency> call(String s) {
                            List<Currency> currencies = parseCurrencies(fragment.getActivity(), s);
                            Collections.sort(currencies, new Comparator<Currency>() {
                                @Override
                                public int compare(Currency lhs, Currency rhs) {
                                    return lhs.getCode().compareTo(rhs.getCode());
                                }
                            });
                            return currencies;
                        }
                    })
                    .compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<List<Currency>>() {
                        @Override
                        public void call(List<Currency> currencies) {
                            // Fills the cache shared with the activity overload, so later calls
                            // from either side take the posted cache-hit path.
                            currencyCache = currencies;
                            callback.onResult(currencies);
                        }
                    });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(currencyCache);
                }
            });
        }
    }

    /**
     * Reads the locale country from fragment.getContext() for each currency; otherwise it matches
     * the activity overload.
     */
    public static void loadLocaleCurrencyCode(final com.trello.rxlifecycle.components.support.RxFragment fragment,final Callback<String> callback) {
        loadCurrencies(fragment, new Callback<List<Currency>>() {
            @Override
            public void onResult(List<Currency> result) {
                rx.Observable.from(result)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .filter(new Func1<Currency, Boolean>() {
                            @Override
                            public Boolean call(Currency currency) {
                                return currency.getCountryCode().equals(getCountryCode(fragment.getContext()));
                            }
                        })
                        .map(new Func1<Currency, String>() {
                            @Override
                            public String call(Currency currency) {
                                return currency.getCode();
                            }
                        })
                        .compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1<String>() {
                            @Override
                            public void call(String code) {
                                callback.onResult(code);
                            }
                        });
            }
        });
    }



    /**
     * Returns the configuration locale's country, for example "US" for en_US. It may be an empty
     * string when the locale has no country.
     */
    private static String getCountryCode(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }



    /**
     * Keeps only the currencies whose code appears in supportedCodes, collects them into one
     * sorted list, then rebuilds that list in supportedCodes order. Delivery is on the main
     * thread, until the fragment's view is destroyed.
     */
    public static void loadSupportedCurrencies(final com.trello.rxlifecycle.components.support.RxFragment fragment, final Callback<List<Currency>> callback) {
        CurrencyHelper.loadCurrencies(fragment, new CurrencyHelper.Callback<List<Currency>>() {
            @Override
            public void onResult(List<Currency> result) {
                rx.Observable.from(result)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .filter(new Func1<Currency, Boolean>() {
                            @Override
                            public Boolean call(Currency value) {
                                // Arrays.toString gives the text "[USD, EUR, GBP, ...]", and the
                                // check is a substring test of the currency code against that
                                // text; for example, "JPY" passes.
                                return Arrays.toString(supportedCodes).contains(value.getCode());
                            }
                        })
                        .toSortedList(new Func2<Currency, Currency, Integer>() {
                            @Override
                            public Integer call(Currency t1, Currency t2) {
                                return t1.getCode().compareTo(t2.getCode());
                            }
                        })
                        .concatMap(new Func1<List<Currency>, rx.Observable<List<Currency>>>() {
                            @Override
                            public rx.Observable<List<Currency>> call(List<Currency> value) {
                                // Reorders the currencies to match supportedCodes
                                List<Currency> currencies = new ArrayList<>();
                                for (String code : supportedCodes) {
                                    // The lookup relies on Currency.equals matching the probe,
                                    // which is built only from the code with null for the other
                                    // fields. The result has one entry per supportedCodes element,
                                    // in that order.
                                    currencies.add(value.get(value.indexOf(new Currency(code, null, null, null, null))));
                                }
                                return rx.Observable.<List<Currency>>just(currencies);
                            }
                        })
                        .compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<List<Currency>>() {
                    @Override
                    public void call(List<Currency> currencies) {
                        callback.onResult(currencies);
                    }
                });
            }
        });
    }

    /**
     * Builds a tag from the language, "-r" and the country, for example "en-rUS" or "zh-rTW". For
     * zh-rCN, zh-rTW and zh-rHK it reads the localized "currency_name_"/"country_name_" fields
     * plus that tag; for any other locale it reads the plain fields. Entries that fail isValid are
     * skipped. Any JSONException, such as a missing key or malformed text, stops the loop, and the
     * currencies gathered so far are returned, so the result can be partial or empty but never
     * null.
     */
    private static List<Currency> parseCurrencies(final Context context, final String json) {
        final String locale = context.getResources().getConfiguration().locale.getLanguage() + "-r" + context.getResources().getConfiguration().locale.getCountry();
        List<Currency> currencies = new ArrayList<>();
        try {
            final JSONArray jsonArray = new JSONArray(json);
            final int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                Currency currency = new Currency(
                        jsonArray.getJSONObject(i).getString("currency_code"),
                        jsonArray.getJSONObject(i).getString("currency_symbol"),
                        jsonArray.getJSONObject(i).getString("zh-rCN".equals(locale) || "zh-rTW".equals(locale) || "zh-rHK".equals(locale) ? "currency_name_" + locale : "currency_name"),
                        jsonArray.getJSONObject(i).getString("country_code_alpha-2"),
                        jsonArray.getJSONObject(i).getString("zh-rCN".equals(locale) || "zh-rTW".equals(locale) || "zh-rHK".equals(locale) ? "country_name_" + locale : "country_name")
                );
                if (currency.isValid()) {
                    currencies.add(currency);
                }
            }
        } catch (JSONException e) {
            // The exception is only logged; the caller still gets a list.
            com.orhanobut.logger.Logger.d(e.getMessage(), new Object[0]);
        }
        return currencies;
    }

}
