package net.torrevex.partner.assam.model;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Many numeric fields start at -1, apparently meaning not yet set, while status starts as
 * "Available" and visibility as 2.
 */
public final class Listing implements Serializable
{
    public int priority = -1;
    public int visibility = 2;
    public int quantity;
    public int rating;
    private int sortOrder = -1;
    public long createdAt = -1;
    public long updatedAt = -1;
    public String title = "";
    public String description = "";
    public String location = "";
    public String category = "";
    private String note = "";
    public String status = "Available";
    /**
     * stock is a boxed Integer that starts at -1, so it is never null unless assigned null.
     */
    public Integer stock = -1;
    public Bitmap thumbnail;
    public JSONArray photos;
    public JSONArray options;
    public JSONArray tags;
    public boolean featured = false;
}
