/*
 * Serializable listing record whose ids and times default to -1, text fields to empty strings and
 * status to "Available"; thumbnail and the features, admins and members arrays stay null until
 * assigned.
 */
package net.torrevex.partner.assam.model;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONArray;

public final class Listing implements Serializable
{
    public int localId = -1;
    public int visibility = 2;
    /**
     * scheduledCount and action have no initializer, so they start at 0.
     */
    public int scheduledCount;
    public int action;
    private int sortOrder = -1;
    public long createdAt = -1;
    public long updatedAt = -1;
    public String title = "";
    public String groupId = "";
    public String owner = "";
    public String changedBy = "";
    private String note = "";
    public String status = "Available";
    /**
     * messageId is a boxed Integer that starts at -1, so it is never null unless assigned null.
     */
    public Integer messageId = -1;
    public Bitmap thumbnail;
    public JSONArray features;
    public JSONArray admins;
    public JSONArray members;
    public boolean featured = false;
}
