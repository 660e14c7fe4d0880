/*
 * Shows the list of the user's Corporate Accounts by hosting a CorporateAccountsFragment in
 * contentFrame below a toolbar whose navigation icon closes the screen. The floating action button
 * records an analytics event and opens AddCorporateAccountActivity; no result is awaited, since
 * the list fragment reloads its data each time it resumes.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.template.R;
import com.lantara.android.template.corporateAccounts.addCorporateAccount.AddCorporateAccountActivity;

/**
 * Screen for displaying the list of Corporate Accounts the user is associated with.
 */
public class CorporateAccountsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corporate_accounts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_lantara);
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

        // Reuses a fragment restored by the fragment manager after recreation, so only the first
        // creation makes a new one and the restored fragment keeps its state.
        CorporateAccountsFragment fragment =
                (CorporateAccountsFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (fragment == null) {
            fragment = CorporateAccountsFragment.newInstance();
            initFragment(fragment);
        }

        // The lookup runs on the activity's own view hierarchy; when the layout has no such
        // button, no way to open the add screen is wired.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.corporate_accounts_fab);

        if(fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tracking comes before the launch, so the event is recorded for every tap
                    // that reaches this listener.
                    AnalyticsHelper.Companion.getInstance().track(CorporateAccountsActivity.this, getString(R.string.analytics_event_add_account_button_clicked));
                    startActivity(new Intent(CorporateAccountsActivity.this, AddCorporateAccountActivity.class));
                }
            });
        }
    }

    /**
     * Replace empties contentFrame before adding, so the container holds only this fragment; the
     * commit is carried out later on the main thread.
     */
    private void initFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.contentFrame, fragment, fragment.getTag());
        transaction.commit();
    }
}
