/*
 * Loads the account for the user id in its USER_ID argument and shows the balance, power, dollar
 * balance, and delegated and received power. Each power figure is a vesting share amount
 * multiplied by the global vesting share price. The first load, from onActivityCreated, shows a
 * progress view and a snackbar on error. Later refreshes, called by the hosting activity, update
 * the fields quietly. For the signed-in user it also shows the account name with a copy button,
 * and every successful load is passed on to MainActivity's balance display when one is available.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmero.amalgamj.Account;
import com.melmero.amalgamj.Asset;
import com.melmero.amalgamj.DynamicGlobalProperties;
import com.melmero.amalgamj.Price;

public class WalletBalanceFragment extends Fragment {
    /**
     * Key for this fragment's REST requests; onDestroy passes it to Utils.cleanupContextTasks.
     */
    private Context mContext = new FragmentContext();
    private int mUserId;
    private boolean mIsMyAccount;
    private View mForm;
    private View mProgress;
    private View mAccountLayout;
    private TextView mAccountName;
    private ImageButton mBtnCopyAccountName;
    private TextView mBalance;
    private TextView mPower;
    private TextView mDollars;
    private View mDelegatedPowerLayout;
    private TextView mDelegatedPower;
    private View mReceivedPowerLayout;
    private TextView mReceivedPower;

    public static WalletBalanceFragment newInstance(int userId) {
        WalletBalanceFragment fragment = new WalletBalanceFragment();
        Bundle args = new Bundle();
        args.putInt("USER_ID", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // Without arguments mUserId stays 0.
            mUserId = args.getInt("USER_ID");
        }
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_balance, container, false);

        mForm = view.findViewById(R.id.form);
        mProgress = view.findViewById(R.id.progress);
        mAccountLayout = view.findViewById(R.id.account_layout);
        mAccountName = (TextView) view.findViewById(R.id.account_name);
        mBtnCopyAccountName = (ImageButton) view.findViewById(R.id.copy_account_name);
        mBalance = (TextView) view.findViewById(R.id.balance);
        mPower = (TextView) view.findViewById(R.id.power);
        mDollars = (TextView) view.findViewById(R.id.dollars);
        mDelegatedPowerLayout = view.findViewById(R.id.delegated_power_layout);
        mDelegatedPower = (TextView) view.findViewById(R.id.delegated_power);
        mReceivedPowerLayout = view.findViewById(R.id.received_power_layout);
        mReceivedPower = (TextView) view.findViewById(R.id.received_power);

        // Checked each time the view is created; only the signed-in user's own wallet shows the
        // account name row.
        mIsMyAccount = mUserId == Utils.getUser().id;
        mAccountLayout.setVisibility(mIsMyAccount ? View.VISIBLE : View.GONE);
        if(mIsMyAccount) {
            // Captured at view creation, so the copy button copies the name held at that moment.
            final String accountName = Utils.getUser().account_name;
            mAccountName.setText(accountName);
            mBtnCopyAccountName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.copyToClipboard(accountName);
                    Utils.showToast(App.getAppContext().getString(R.string.text_account_name_copied));
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initial load with the progress view; the periodic refreshes use refresh() without it.
        refresh(true);
    }

    /**
     * Quiet refresh called by the hosting activity on its timer; the fields keep their old values
     * if the request fails.
     */
    public void refresh() {
        refresh(false);
    }

    private void refresh(final boolean showProgress) {
        if(showProgress) {
            Utils.showProgress(true, mProgress, mForm, null);
        }

        App.getREST().amalgamGetAccount(mContext, mUserId, new RESTClient.OnAmalgamGetAccountListener() {
            @Override
            public void onFinish(RESTObject object, Account account, DynamicGlobalProperties properties) {
                // Only the first load toggles the progress view and reports errors; quiet
                // refreshes ignore errors.
                if(showProgress) {
                    Utils.showProgress(false, mProgress, mForm, null);
                    switch(object.getResult()) {
                        case ERROR:
                            Utils.showSnackbar(mProgress, object.getError());
                            break;
                    }
                }

                switch(object.getResult()) {
                    case SUCCESS:
                        mBalance.setText(account.balance.toString());
                        // One price converts all three vesting amounts, own, delegated and
                        // received, into power.
                        Price vestingSharePrice = properties.getVestingSharePrice();
                        mPower.setText(account.vesting_shares.multiply(vestingSharePrice).toString());
                        mDollars.setText(account.abd_balance.toString());

                        Asset delegatedVestingShares = account.delegated_vesting_shares;
                        // A zero amount hides the row, but its text is still set below.
                        mDelegatedPowerLayout.setVisibility(delegatedVestingShares.amount == 0 ? View.GONE : View.VISIBLE);
                        mDelegatedPower.setText(
                                App.getAppContext().getString(R.string.text_delegated_power_value,
                                        delegatedVestingShares.multiply(vestingSharePrice).toString()
                                )
                        );

                        Asset receivedVestingShares = account.received_vesting_shares;
                        // Same rule as the delegated row: an amount of 0 hides it.
                        mReceivedPowerLayout.setVisibility(receivedVestingShares.amount == 0 ? View.GONE: View.VISIBLE);
                        mReceivedPower.setText(
                                App.getAppContext().getString(R.string.text_received_power_value,
                                        receivedVestingShares.multiply(vestingSharePrice).toString()
                                )
                        );

                        // Pushes the same account and properties to the main screen's balance when
                        // an instance is available.
                        MainActivity mainActivity = MainActivity.getActivity();
                        if(mainActivity != null) {
                            mainActivity.updateBalance(account, properties);
                        }
                        break;
                }
            }
        });
    }
}
