// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID, which no reachable
// registry serves, and for Google's token server behind it: a token is made on the device from
// an id kept for this install and the sender id.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
    private static final String PREFERENCES = "com.google.android.gms.iid";
    private static final String INSTANCE_ID = "instance_id";

    private final SharedPreferences preferences;

    private InstanceID(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    public String getToken(String authorizedEntity, String scope) throws IOException
    {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
        {
            throw new IOException("INVALID_SENDER");
        }
        String id = preferences.getString(INSTANCE_ID, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(INSTANCE_ID, id).commit();
        }
        return id + ":" + authorizedEntity;
    }

    public void deleteInstanceID()
    {
        preferences.edit().remove(INSTANCE_ID).commit();
    }
}
