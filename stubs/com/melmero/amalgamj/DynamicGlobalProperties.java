// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

// The chain's global state the wallet needs: the AML held for vesting and the vesting shares issued for it.
public class DynamicGlobalProperties {
    public Asset total_vesting_fund;
    public Asset total_vesting_shares;

    // AML per vesting share; before any shares exist one share is worth one AML.
    public Price getVestingSharePrice() {
        if (total_vesting_fund == null || total_vesting_shares == null
                || total_vesting_fund.amount == 0 || total_vesting_shares.amount == 0) {
            return new Price(new Asset(1000, AssetSymbol.AML), new Asset(1000000, AssetSymbol.VESTS));
        }
        return new Price(total_vesting_fund, total_vesting_shares);
    }
}
