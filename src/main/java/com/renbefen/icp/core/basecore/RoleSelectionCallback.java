/*
 * Handles the API's answer to a role change. Only when the JSON status is 1 does it save the role
 * id through the handler's database and then refresh the profile. Null, non-JSON or any other
 * status stores nothing.
 */
package com.renbefen.icp.core.basecore;

import android.os.Bundle;

import base.data.api.model.AppRole;
import base.data.api.net.http.ApiRequest;

import java.util.ArrayList;

import org.json.JSONObject;

// Stores the role that selectDefaultRole sent, once the API has accepted it
class RoleSelectionCallback implements ApiRequest.Callback
{
    private final XmppMessageHandler handler;
    private final long roleid;
    private final ArrayList<AppRole> roles;

    RoleSelectionCallback(XmppMessageHandler handler, long roleid, ArrayList<AppRole> roles) {
        this.handler = handler;
        this.roleid = roleid;
        this.roles = roles;
    }

    @Override
    public void onResponse(String response) {
        try {
            // optInt gives 0 for a missing status, so such an answer is treated like a refusal.
            if (response == null || new JSONObject(response).optInt("status") != 1) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putLong("roleid", roleid);
            handler.database.saveRoleChange(bundle);
            // Runs only after saveRoleChange has returned.
            KastApplication.app.settings.profile.refresh();
        } catch (Exception ex) {
            // not a JSON answer: nothing is stored
        }
    }
}
