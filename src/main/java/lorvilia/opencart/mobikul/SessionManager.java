/*
 * Holds one lazily created SessionManager and a session id kept in a static field.
 */
package lorvilia.opencart.mobikul;

public class SessionManager {

    private static SessionManager instance = null;
    private Object cartData = null;
    private Object userData = null;
    private Object settingsData = null;
    private Object wishlistData = null;
    private Object addressData = null;
    public static String sessionId = null;

    //this is a singleton class. hence constructor is private
    private SessionManager()
    {
    }

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static SessionManager getInstance()
    {
        if(instance==null)
        {
            instance = new SessionManager();
        }

        return instance;
    }


    /**
     * Writes the static field, so every reader of SessionManager.sessionId sees the new id.
     */
    public void setSessionId(String sessionId) {
        SessionManager.sessionId = sessionId;
    }
}
