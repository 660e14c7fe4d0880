/*
 * Stand-in for com.segment.analytics.android.integrations.branch.BranchIntegration (Segment's
 * Branch integration), which no registry serves in any version. Its factory is registered under
 * Segment's key for Branch; Segment creates the integration only when the project's settings
 * fetched from Segment turn Branch on, and the stand-in then passes nothing on.
 */
package com.segment.analytics.android.integrations.branch;

import com.segment.analytics.Analytics;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.Integration;

public class BranchIntegration extends Integration<Void> {

    private static final String BRANCH_KEY = "Branch Metrics";

    public static final Factory FACTORY = new Factory() {
        @Override
        public Integration<?> create(ValueMap settings, Analytics analytics) {
            return new BranchIntegration();
        }

        @Override
        public String key() {
            return BRANCH_KEY;
        }
    };

    private BranchIntegration() {
    }
}
