package com.jalsano.jalsano;

import org.json.JSONObject;

/**
 * Lists the members of the town council with their roles.
 */
public class CouncilActivity extends ListScreenActivity {

    @Override
    protected String getScreenTitle() {
        return "L'équipe municipale";
    }

    @Override
    protected String getEndpoint() {
        return "council";
    }

    @Override
    protected String[] getRowTexts(JSONObject entry) {
        return new String[]{entry.optString("name"), entry.optString("role")};
    }
}
