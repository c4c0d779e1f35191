package net.torrevex.partner.assam.model;

/**
 * One row of the in_app_purchase table: the server bill (billId is its key), the store's purchase
 * details and the two verification states.
 */
public final class InAppPurchase
{
    public int id;
    public String billId;
    public String billDate;
    public String billRequestDetails;
    public String googleBillDetails;
    public String finalBillDetails;
    public int googleStatus;
    public int status;
}
