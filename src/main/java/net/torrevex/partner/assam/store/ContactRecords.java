/*
 * Forwards InAppPurchase records to InAppPurchaseStore: it inserts, lists all, finds one by a date
 * string and updates the one stored under a date. Each method prints any exception and returns its
 * default instead.
 */
package net.torrevex.partner.assam.store;

import java.util.ArrayList;

import net.torrevex.partner.assam.model.InAppPurchase;
import net.torrevex.partner.assam.database.InAppPurchaseStore;

/**
 * ContactRecords is responsible for contact methods. 
 */
public final class ContactRecords {
	
	public static long saveContact(InAppPurchase packet) {
        // An insert that throws gives -1; otherwise the store's result is passed through
        // unchanged.
        long res = -1;
        try {
            res = InAppPurchaseStore.getInstance().insertPurchase(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
	
	public static ArrayList<InAppPurchase> listContacts() {
		ArrayList<InAppPurchase> list = null;
		try {
            list = InAppPurchaseStore.getInstance().getAllPurchases();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
	}
	
	public static InAppPurchase findContact(String date) {
        InAppPurchase res = null;
        try {
            res = InAppPurchaseStore.getInstance().getPurchase(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void updateContact(InAppPurchase packet, String date) {
        try {
            InAppPurchaseStore.getInstance().updateFinalDetails(packet, date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
