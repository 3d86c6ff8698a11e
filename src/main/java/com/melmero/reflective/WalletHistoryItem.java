/*
 * Wallet history entry whose id decides equality in the list and, cast to int, serves as its item
 * id.
 */
package com.melmero.reflective;

import com.melmero.amalgamj.AppliedOperation;

public class WalletHistoryItem extends BaseListItem {
    public long id;
    public AppliedOperation operation;
    public String description;

    @Override
    public boolean isEqualKey(BaseListItem o) {
        if(o == null) return false;
        WalletHistoryItem i = (WalletHistoryItem) o;
        return (id == i.id);
    }

    @Override
    public int getItemId() {
        return (int) id;
    }
}
