package net.torrevex.partner.assam.model;

/**
 * Plain holder for a timed entry; fields are public and carry no defaults, so longs start at 0 and
 * strings at null.
 */
public final class Record
{
    public long startTime;
    public long endTime;
    public String address;
    public String label;
    public String summary;
}
