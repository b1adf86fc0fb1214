/*
 * Keeps screens, geofence campaigns and the campaigns' notifications and geofences in in-memory
 * Vector lists, with lookups that match names, identifiers and ids without regard to case. Saving
 * a screen or campaign first removes stored entries that match it, then appends the new one, so
 * the newest copy sits at the end of the list. The purge methods shrink the screen list according
 * to each screen's flags or fields. The current user lives in ApiInstance.currentUser and is only
 * read and written from here. deSerializeData turns a Java-serialized map of byte arrays into JSON
 * objects, JSON arrays or objects, chosen by each key's suffix.
 */
package com.gardafen.members.sdk;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data {

    public final static String ENCODING_UTF_8 = "UTF-8";

    /**
     * The screens in the application.
     */
    public List<Screen> screens = new Vector<Screen>();
    /**
     * The geofence campaigns
     */
    private List<GeoCampaign> geoCampaigns = new Vector<>();

    /**
     * Appended to only by saveGeoCampaign and searched by getNotificationByName.
     */
    private List<Notification> notifications = new Vector<>();

    /**
     * Flat list of every campaign's geofences, appended to by saveGeoCampaign and searched by
     * getGeofenceById.
     */
    private List<TDGeofence> geofences = new Vector<>();

    /**
     * For each incoming screen, removes every stored screen with the same name and identifier
     * (case ignored), then appends the incoming one. Example: stored [Home/h, Menu/m] and incoming
     * [home/H] give [Menu/m, home/H]. If two incoming screens match each other, the later one
     * wins.
     */
    public void saveScreens(List<Screen> _screens) {
        Screen theExistingScreen;
        for(Screen theScreen : _screens){
            for(int i = 0; i < this.screens.size(); i++){
                theExistingScreen = this.screens.get(i);
                // Stored screens must have a non-null name and identifier; a null on the incoming
                // side just fails to match.
                if(theExistingScreen.name.equalsIgnoreCase(theScreen.name) && theExistingScreen.identifier.equalsIgnoreCase(theScreen.identifier)){
                    screens.remove(theExistingScreen);
                    // Steps back so that the element shifted into the removed slot is checked on
                    // the next pass.
                    i--;
                }
            }
            this.screens.add(theScreen);
        }
    }

    public List<MonitoredGeofence> getMonitoredGeofences(){
        return null;
    }

    /**
     * Returns the first match in list order, or null when there is none or the name is null.
     */
    public Screen getScreenByName(String name) {
        for(Screen theScreen : this.screens){
            if(theScreen.name.equalsIgnoreCase(name)){
                return theScreen;
            }
        }
        return null;
    }


    public Notification getNotificationByName(String _name) {

        for(Notification theNotification : this.notifications){
            if(theNotification.name.equalsIgnoreCase(_name)){
                return theNotification;
            }
        }
        return null;
    }


    /**
     * Returns the first matching geofence. Since saveGeoCampaign appends without removing, an id
     * added twice resolves to the earlier entry.
     */
    public TDGeofence getGeofenceById(String _id){
        TDGeofence returnVal = null;
        for(int i = 0; (i < this.geofences.size()); i++){
            returnVal = this.geofences.get(i);
            if(returnVal.id.equalsIgnoreCase(_id)){
                return returnVal;
            }
        }
        return null;
    }

    public User currentUser() {
        return ApiInstance.currentUser;
    }

    public Screen getScreenByIdentifier(String _identifier) {
        for(Screen theScreen : this.screens){
            if(theScreen.identifier.equalsIgnoreCase(_identifier)){
                return theScreen;
            }
        }
        return null;
    }

    /**
     * Collects the screens whose dbParams contains the TDScreenOptionHasSensitiveData marker into
     * a new list, so changing the result leaves screens as it is.
     */
    public List<Screen> getSecureScreens(){
        List<Screen> secureScreens = new ArrayList<>();
        for(Screen theScreen : this.screens){
            if(theScreen.dbParams.contains("TDScreenOptionHasSensitiveData")){
                secureScreens.add(theScreen);
            }
        }
        return secureScreens;
    }

    public List<GeoCampaign> getGeoCampaigns() {
        return geoCampaigns;
    }

    /**
     * Keeps only screens whose saveScreen flag is set. Stepping the index back after each removal
     * keeps any screen from being skipped.
     */
    public void purgeOnLogout() {
        Screen theScreen;
        for(int i = 0;  i < this.screens.size(); i++){
            theScreen = this.screens.get(i);
            if(!theScreen.saveScreen){
                screens.remove(i);
                i--;
            }
        }
    }

    /**
     * Keeps only screens whose identifier equals their name, case ignored. Example: name "Home"
     * with identifier "home" stays, while identifier "home_step2" is removed.
     */
    public void purgeFlow() {
        Screen theScreen;
        for(int i = 0; i < this.screens.size(); i++){
            theScreen = this.screens.get(i);
            if(!theScreen.identifier.equalsIgnoreCase(theScreen.name)){
                screens.remove(i);
                i--;
            }
        }
    }

    /**
     * A null user is ignored, so the previous currentUser stays in place.
     */
    public void saveUser(User _user) {
        if(_user != null){
            ApiInstance.currentUser = _user;
        }
    }

    public void deleteUsers() {
    }

    public Screen reSaveScreenData(Screen theScreen) {
        return theScreen;
    }

    public void saveScreen(Screen _screen) {
    }

    /**
     * Removes every screen whose name matches, whatever its identifier. Only the in-memory list
     * changes, and a null screen does nothing.
     */
    public void deleteScreenFromDb(Screen _screen) {
        if(_screen == null){
            return;
        }

        for(int i = 0; i < this.screens.size(); i++){
            if(this.screens.get(i).name.equalsIgnoreCase(_screen.name)){
                this.screens.remove(i);
                i--;
            }
        }
    }

    /**
     * Replaces any campaign with the same name, case ignored, then appends this campaign's
     * notifications and geofences to the flat lists as they are.
     */
    public void saveGeoCampaign(GeoCampaign _geoCampaign) {
        for(int i = 0; i < this.geoCampaigns.size(); i++){
            GeoCampaign theCampaign = this.geoCampaigns.get(i);
            if(theCampaign.name.equalsIgnoreCase(_geoCampaign.name)){
                this.geoCampaigns.remove(theCampaign);
                i--;
            }
        }
        this.geoCampaigns.add(_geoCampaign);
        for(Notification theNote : _geoCampaign.notifications){
            this.notifications.add(theNote);
        }
        for(TDGeofence theFence : _geoCampaign.geofences){
            this.geofences.add(theFence);
        }
    }

    public GeoCampaign getGeoCampaignByName(String name) {
        for (GeoCampaign theCampaign : this.geoCampaigns) {
            if (theCampaign.name.equalsIgnoreCase(name)) {
                return theCampaign;
            }
        }
        return null;
    }

    public void deleteInactiveGeoCampaigns(ArrayList<String> campaignNames) {
    }

    public void deleteGeoCampaign(GeoCampaign campaign){
    }

    public void deleteAuthCredentials() {
    }

    public void prepareDbFields(List<Field> fields){
    }

    /**
     * A null input gives an empty map. If the top-level object cannot be read as a map, the map
     * stays empty too.
     */
    public static HashMap<String, Object> deSerializeData(byte[] _input) {
        HashMap<String, Object> map = new HashMap<>();
        if(_input == null) {
            return map;
        }
        HashMap<String, Object> dataHash = new HashMap<>();
        try{
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(_input));
            dataHash = (HashMap<String, Object>) in.readObject();
        }catch(Exception ex){
            //Type mismatch, just ignore and the hash will be empty.
        }

        // Each processed entry is removed from the map just read, which is local, so only the
        // returned map holds results.
        Iterator<Map.Entry<String, Object>> it = dataHash.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Object> pair = it.next();
            String theKey = pair.getKey().toString();
            Object theValue = pair.getValue();
            // Only byte-array values whose key is at least three characters long are decoded,
            // since the suffix is the key's last three characters. Any other entry is dropped.
            if(pair.getValue() instanceof byte[] && theKey.length() >= 3){
                String extension = theKey.substring(theKey.length() - 3, theKey.length());
                // Example: key "user.jo" holding the UTF-8 bytes of {"id":5} becomes key "user"
                // with a JSONObject. replace removes every ".jo" in the key, not just the suffix,
                // and a parse failure drops the entry.
                if(extension.equals(".jo")){
                    try {
                        String userString = new String((byte[])theValue, ENCODING_UTF_8);
                        JSONObject jo = new JSONObject(userString);
                        map.put(theKey.replace(".jo",""),jo);
                    } catch (Exception e) {}
                }else if(extension.equals(".ja")){
                    try {
                        String userString = new String((byte[])theValue, ENCODING_UTF_8);
                        JSONArray ja = new JSONArray(userString);
                        map.put(theKey.replace(".ja",""),ja);
                    } catch (Exception e) {}
                }else if(extension.equals(".se")){
                    try{
                        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[])theValue));
                        Object returnData = (Object) in.readObject();
                        map.put(theKey.replace(".se",""), (Serializable)returnData);
                    } catch ( Exception ex){}
                }
                it.remove();
                continue;
            }
            it.remove();
        }

        return map;
    }
    public byte[] serializeData(HashMap<String, Object> _dataHash) {return null;}

    public void updateGeoCampaign(GeoCampaign geoCampaign, List<Notification> currentNotes){
    }
}
