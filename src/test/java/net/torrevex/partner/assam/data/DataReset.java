package net.torrevex.partner.assam.data;

import java.lang.reflect.Field;

/**
 * The stores are process-wide singletons holding a handle on the app database; Robolectric gives
 * every test a fresh app directory, so the tests drop those singletons first.
 */
final class DataReset {
    private static final String[] SINGLETONS = {
            "database.MessageDatabase", "database.AttachmentMapper", "database.RecipientMapper",
            "database.AccountMapper", "database.SettingsMapper", "database.ContactMapper",
            "database.GroupStore", "database.InAppPurchaseStore", "database.UserDataStore",
            "database.UserProfileStore", "database.AutoResponseMapper",
            "contacts.database.ContactMessageDb", "contacts.database.ContactRequestDb",
            "contacts.database.EmailDb", "contacts.database.PhoneNumberDatabase",
            "preferences.PreferencesStore", "preferences.PreferencesManager"};

    private DataReset() {
    }

    static void singletons() throws Exception {
        for (String name : SINGLETONS) {
            clear(Class.forName("net.torrevex.partner.assam." + name), "instance");
        }
        clear(net.torrevex.partner.assam.store.base.DatabaseHelper.class, "shared");
    }

    private static void clear(Class<?> type, String fieldName) throws Exception {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
