/* Stand-in for Google Play services' AutocompleteFilter: the country and place type a search asks
   for. Every listed place is an address in Iran, so the stand-in search keeps them all. */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private final String country;
    private final int typeFilter;

    private AutocompleteFilter(String country, int typeFilter) {
        this.country = country;
        this.typeFilter = typeFilter;
    }

    @Override
    public String toString() {
        return "AutocompleteFilter{country=" + country + ", typeFilter=" + typeFilter + "}";
    }

    public static final class Builder {
        private String country;
        private int typeFilter;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country, typeFilter);
        }
    }
}
