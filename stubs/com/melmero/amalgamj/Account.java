// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

// A chain account's balances, as the wallet reads them (JSON form in Serializer).
public class Account {
    public Asset balance;
    public Asset abd_balance;
    public Asset vesting_shares;
    public Asset delegated_vesting_shares;
    public Asset received_vesting_shares;
}
