package net.torrevex.partner.assam.model;

/**
 * The signed-in user's record as UserAccount keeps it (JSON in torrevex_user_data). record is the
 * login id (the e-mail) that keys the stored row; username is the display name. Every field starts
 * as "" so callers can trim it without a null check.
 */
public final class UserProfile
{
    public String username = "";
    public String password = "";
    public String record = "";
    public String email = "";
    public String mobileNumber = "";
    public String countryCode = "";
    public String countryAbbr = "";
    public String deviceName = "";
    public String deviceId = "";
    public String subscriptionId = "";
    public String subscriptionType = "";
    public String subscriptionStatus = "";
    public String startDate = "";
    public String endDate = "";
    public String audioVideoFeature = "";

    public UserProfile(){}

    /**
     * For updateUser: the device fields of the row keyed by record.
     */
    public UserProfile(String record, String deviceId, String deviceName)
    {
        this.record = record;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    /**
     * The server's user id (last argument) is the login id, which record already holds, so it has
     * no slot of its own.
     */
    public UserProfile(String username, String password, String record, String email, String mobileNumber,
                       String countryCode, String countryAbbr, String userId)
    {
        this.username = username;
        this.password = password;
        this.record = record;
        this.email = email;
        this.mobileNumber = mobileNumber;
        this.countryCode = countryCode;
        this.countryAbbr = countryAbbr;
    }
}
