package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.utils.Misc;

import java.util.List;

import org.json.JSONObject;

/**
 * Friendly model object to represent a the current user
 */
@Table(name="users")
public final class User extends Model {

    @Column(name="userID")
    public int userID; //The id of the user

    @Column(name="firstName")
    private String firstName; //The first name of the user

    @Column(name="lastName")
    private String lastName; //The last name of the user

    @Column(name="username")
    private String username; //The username of the user

    @Column(name="memberID")
    private int memberID;//The member id of the user

    @Column(name="wrongPinAttempts")
    public int wrongPinAttempts; //How many wrong pin attempts has the user entered

    @Column(name="pin")
    public String pin; //The user's pin

    @Column(name="hasPinEnabled")
    public boolean hasPinEnabled; //If a user has pin enabled

    @Column(name="hasTouchIdEnabled")
    boolean hasTouchIdEnabled;

    /**
     * Function returns an user object from a json file
     *
     * @param userJson the user representation as a json object under the defined TD API format
     * @return the new object created
     */
    public static User createUserWithData(JSONObject userJson)
    {
        if (userJson == null)
        {
            return null;
        }

        //Get the user id
        int userID = userJson.optInt("person_id", -1);

        User user = null;

        // In the SDK no records are read or deleted, so a new user is always built from the JSON.
        if (!Misc.isSdk()) // records are not loaded for sdk
        {
            // clear other users
            List<User> users = new Select().from(User.class).execute();
            if (users != null)
            {
                for (User deleteUser: users)
                {
                    if (deleteUser.userID != userID)
                    {
                        deleteUser.delete();
                    }
                }
            }

            // try to load existing user record
            user = new Select()
                    .from(User.class)
                    .where("userID = ?", userID)
                    .executeSingle();
        }

        // Name and id fields are filled from the JSON only for a newly created user. A record
        // loaded from the database keeps its stored values. The new user is not saved here.
        if (user == null) // not in DB
        {
            // Create a new user
            user = new User();

            user.userID = userID;
            user.firstName = userJson.optString("first_nm");
            user.lastName = userJson.optString("last_nm");
            user.username = userJson.optString("user_nm");
            // domain_id takes precedence and member_id is the fallback. The value stays -1 when
            // both are missing.
            user.memberID = userJson.optInt("domain_id", -1);
            if (user.memberID == -1)
            {
                user.memberID = userJson.optInt("member_id", -1);
            }
        }

        //Set the new user as the current one
        ApiInstance.currentUser = user;

        //Return the user
        return user;
    }

    /**
     * @brief Returns firstName field.
     *
     * Returns the first name held by the data manager if there is one,
     * otherwise the one stored in this record.
     *
     * @return First name string
     */
    public String getFirstName() {
        // Any non-null name held by the data manager wins, including an empty one.
        // getFirstNameDirect bypasses it.
        String name = ApiInstance.dataManager.firstName;
        if (name != null) {
            return name;
        }
        return firstName;
    }

    public String getFirstNameDirect() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        String lastName = ApiInstance.dataManager.lastName;
        if (lastName != null) {
            return lastName;
        }
        return this.lastName;
    }

    public String getLastNameDirect() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        String username = ApiInstance.dataManager.username;
        if (username != null) {
            return username;
        }
        return this.username;
    }

    public String getUsernameDirect() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getMemberID() {
        DataManager manager = ApiInstance.dataManager;
        // The manager's member id is returned whenever dataInMemory is set, even if that id was
        // never assigned. getMemberIDDirect always reads the record.
        if (manager.dataInMemory) {
            return manager.memberID;
        }
        return memberID;
    }

    public int getMemberIDDirect() {
        return memberID;
    }

    public void setMemberID(int memberID) {
        this.memberID = memberID;
    }

    public void setFingerprintSI(boolean fingerprintSI) {
        this.hasTouchIdEnabled = fingerprintSI;
    }

    public boolean getFingerprintSI() {
        return hasTouchIdEnabled;
    }

    /**
     * Performs the logout tasks. The logout api call and the removal of
     * the credentials run on a background thread, while the rest of the
     * data is purged in parallel on the calling thread.
     */
    public static void logOutBackgroundTasks ()
    {
        // Set the current user to null
        ApiInstance.currentUser = null;

        //Delete the stored users
        ApiInstance.data.deleteUsers();

        // Create the thread and run it
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs first in the thread. Credentials and tokens are cleared only after the
                // logout call returns, while purgeOnLogout below may already be running on the
                // calling thread.
                ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.DELETE, "authentication/logout", null, false);
                ApiInstance.data.deleteAuthCredentials();

                // Clean anything in memory as well
                ApiInstance.gardafenAPI.credentials = null;
                ApiInstance.gardafenAPI.accessToken = null;
                ApiInstance.gardafenAPI.refreshToken = null;
                ApiInstance.gardafenAPI.jwt = null;
            }
        },"td__User_logOutBackgroundTasks").start(); //Bulk of api call

        //Make sure to purge other data
        ApiInstance.data.purgeOnLogout();

        //Clear the timings of certain last synched data
        ApiInstance.setPref("pref_last_screens_retrieval", -1L);
        ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);

        ApiInstance.dataManager = DataManager.getInstance();

        // call the GC
        System.gc();

        // Geofences are cleared only when an activity helper exists.
        if (!(ApiInstance.activityHelper == null)) {
            ApiInstance.activityHelper.clearGeofences();
        }
    }
}
