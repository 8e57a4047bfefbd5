package VirtualNewsPaper;

/**
 * The signed-in user. Sign-in is not part of this app: the encrypted id that it gives is kept as
 * the setting encryptedUserID, empty when nobody signed in.
 */
public class User {

    private static User instance = null;

    public static synchronized User getInstance() {
        if (instance == null)
            instance = new User();
        return instance;
    }

    public String getEncryptedUserID() {
        return VNPDatabaseCenter.getInstance().getSetting("encryptedUserID", "").toString();
    }
}
