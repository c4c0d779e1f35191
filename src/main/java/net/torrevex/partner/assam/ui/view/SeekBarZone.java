package net.torrevex.partner.assam.ui.view;

/**
 * One coloured band of a CustomSeekBar: its share of the track in percent and its colour resource.
 */
public final class SeekBarZone {
    public float percent;
    public int colorRes;
}
