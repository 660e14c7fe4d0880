/*
 * Sets up the add-account screen: a toolbar whose navigation icon closes the screen, and an
 * AddCorporateAccountFragment placed in the contentFrame container, which holds the form and sends
 * the request. The fragment is created only when the fragment manager has none in that container
 * yet, so a recreated activity keeps the restored one.
 */
package com.lantara.android.template.corporateAccounts.addCorporateAccount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;

/**
 * Screen for adding a new Corporate Account.
 * <p>
 * This screen is launched from the {@link com.lantara.android.template.corporateAccounts.corporateAccounts.CorporateAccountsActivity} when
 * the user tapped add account FAB.
 */
public class AddCorporateAccountActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_corporate_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_lantara);
        // The toolbar is optional in the layout; without it, the action bar set-up below works
        // only if the activity already has a support action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the earlier fragment here; creating one
        // unconditionally would replace the restored form and lose what it held.
        AddCorporateAccountFragment fragment =
                (AddCorporateAccountFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (fragment == null) {
            fragment = AddCorporateAccountFragment.newInstance();
            initFragment(fragment);
        }
    }

    /**
     * Replace rather than add empties contentFrame first, so the container holds just this
     * fragment; the commit is carried out later on the main thread, not during this call.
     */
    private void initFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.contentFrame, fragment, fragment.getTag());
        transaction.commit();
    }
}
