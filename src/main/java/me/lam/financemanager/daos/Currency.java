package me.lam.financemanager.daos;

import java.io.Serializable;

/**
 * A currency of the catalogue that CurrencyHelper reads (not a table). Two currencies are equal
 * when their codes are, so a Currency holding only a code finds its entry with indexOf.
 */
public class Currency implements Serializable {

    private final String code;
    private final String symbol;
    private final String name;
    private final String countryCode;
    private final String countryName;

    public Currency(String code, String symbol, String name, String countryCode, String countryName) {
        this.code = code;
        this.symbol = symbol;
        this.name = name;
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

    /** ISO 4217 code, e.g. "USD". */
    public String getCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    /** ISO 3166 alpha-2 code of the country that uses the currency, e.g. "US". */
    public String getCountryCode() {
        return countryCode;
    }

    /** The name of the country that uses the currency. */
    public String getCountryName() {
        return countryName;
    }

    /** A usable entry has a code and a name. */
    public boolean isValid() {
        return code != null && !code.isEmpty() && name != null && !name.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Currency && (code == null ? ((Currency) o).code == null : code.equals(((Currency) o).code));
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    /** Code, symbol, name and country: the text the currency list searches in. */
    @Override
    public String toString() {
        return code + " " + symbol + " " + name + " " + countryName;
    }
}
