/*
 * Stores and restores the SDK's screens, fields, users, credentials and geofencing campaigns as
 * ActiveAndroid model rows on a SQLCipher database, as the database-backed implementation of Data.
 * initDb installs an instance as ApiInstance.data and derives the database key through getDbk,
 * which caches it in Cache.dbk. On write, updateScreenData and saveFieldToDb flatten a screen
 * tree: data maps become byte arrays, param lists become pipe-joined strings and action JSON
 * becomes UTF-8 bytes. On read, prepareDbScreen reverses each step and reattaches children,
 * fields, conditionals and actions. Deletion walks the stored relations bottom-up in
 * deleteScreenFromDbInternal, and lookups check dataManager's in-memory secure-screen maps before
 * the database.
 */
package com.gardafen.members.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.Padding;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DbData extends Data
{
    public static final boolean NO_DB = false;

    /**
     * Builds the key input from the ui_state string resource, one index at a time. Index 5 appends
     * a three-character fragment and index 11 appends a two-character fragment in place of any
     * character. Other even indices copy the resource character, and other odd indices copy the
     * salt character at the same index. The output is therefore longer than the input: a
     * 12-character resource gives 11 + 3 + 1 = 15 characters. The salt has 31 characters, so a
     * resource longer than 31 characters would make salt.charAt throw at index 31.
     */
    public static String getRawOut(Context appContext) {
        String orig = appContext.getResources().getString(R.string.ui_state);
        String salt = "0aec1fF67X028edd1a7axC9cfca5cL4";

        String rawOut = "";
        for (int i = 0; i < orig.length(); i++){
            // Both special indices are odd, so these checks must come before the parity test;
            // otherwise they would take a salt character instead.
            if (i == 5) {
                rawOut = rawOut + "cx4";
            }else if (i == 11) {
                rawOut = rawOut + "Yp";
            }
            else if (i % 2 == 0){
                rawOut = rawOut + orig.charAt(i);
            } else{
                rawOut = rawOut + salt.charAt(i);
            }
        }
        return rawOut;
    }

    /**
     * Results are cached in Cache.dbk for the whole process, so the KeyStore is touched at most
     * once unless the cache is cleared. On API 18 and above, the key is the signature of getRawOut
     * made with the RSA private key under alias td_db_key, computed by Misc.getPsig. Below API 18,
     * the raw string itself is the key.
     */
    public static String getDbk(Context appContext){
        String dbk = Cache.dbk;
        if (dbk != null)
            return dbk;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // An AndroidKeyStore instance has to be loaded, with a null parameter, before its
                // aliases can be queried.
                ks.load(null);

                if (ks.containsAlias("td_db_key")) {
                    KeyStore.Entry entry = ks.getEntry("td_db_key", null);
                    // An entry under the alias that is not a private-key entry cannot sign, so it
                    // is removed and a new key pair is generated under the same alias.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        ks.deleteEntry("td_db_key");
                        dbk = createKeyStoreEntry(appContext);
                    }else {
                        dbk = Misc.getPsig(getRawOut(appContext), ((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
                    }
                }else{
                    dbk = createKeyStoreEntry(appContext);
                }
            }catch (Exception ex){
                Logger.TDLogE(Misc.class, "KeyStore exception: " + ex.getMessage());
                dbk = "";
            }
        }else{
            dbk = getRawOut(appContext);
        }
        Cache.dbk = dbk;
        return dbk;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static String createKeyStoreEntry(Context appContext) throws Exception {
        String rawOut = getRawOut(appContext);
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
                .setAlias("td_db_key")
                .setSubject(new X500Principal("CN=td_db_key"))
                .setSerialNumber(BigInteger.valueOf(1337))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        gen.initialize(spec);
        KeyPair kp = gen.generateKeyPair();

        return Misc.getPsig(rawOut, kp.getPrivate());
    }

    /**
     * The passed screen may have no row id, so the stored row is found by name and identifier, and
     * its whole stored tree is removed. If several rows match, executeSingle picks only one.
     */
    @Override
    public void deleteScreenFromDb(Screen screen) {
        if(new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).exists()){
            Screen del = new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).executeSingle();
            deleteScreenFromDbInternal(del);
        }
    }

    @Override
    public void deleteUsers() {
        List<User> users = new Select().from(User.class).execute();
        if (users != null){
            for (User u : users) {
                u.delete();
            }
        }
    }

    @Override
    public void saveUser(User user) {
        if (user != null)
            user.save();
    }

    @Override
    public void purgeFlow() {
        if (ApiInstance.videoConsultRunning)
            return;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try{
                    List<Screen> screens = new Select().from(Screen.class).where("identifier != name").execute();
                    // Puts the number of matched screens into the thread name.
                    Thread.currentThread().setName("td__Db_purgeFlow_" + screens.size());
                    for(Screen s : screens){
                        Logger.TDLogV(this, " purging screen: " + s.name + " | " + s.identifier + " | " + s.osController);
                        deleteScreenFromDbInternal(s);
                    }
                    ActiveAndroid.setTransactionSuccessful();
                }finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }, "td__Db_purgeFlow");

        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    @Override
    public void purgeOnLogout() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try{
                    List<Screen> screens = new Select().from(Screen.class).where("saveScreen = '0'").execute();
                    Thread.currentThread().setName("td__Db_purgeOnLogout_" + screens.size());
                    for(Screen s : screens){
                        Logger.TDLogV(this, " purging(logout) screen: " + s.name + " | " + s.identifier + " | " + s.osController);
                        deleteScreenFromDbInternal(s);
                    }
                    ActiveAndroid.setTransactionSuccessful();
                }finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }, "td__Db_purgeOnLogout");

        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    @Override
    public Screen reSaveScreenData(Screen screen) {
        ActiveAndroid.beginTransaction();
        try {
            deleteScreenFromDbInternal(screen);
            // The rows were just deleted. Clearing the ids, down to the child screens, makes the
            // following saves insert new rows instead of updating rows that no longer exist.
            resetScreenIds(screen);

            if (screen.params.contains("TDScreenOptionHasSensitiveData") && ApiInstance.dataManager.dataInMemory){
                ApiInstance.dataManager.saveScreenToMemory(screen);
            }
            updateScreenData(screen);
            for(Screen child : screen.childScreens){
                saveScreenToDbInternal(child);
            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
        // The result is re-read by name rather than returned directly, so the caller gets a
        // rebuilt copy, or the in-memory copy if the name is in secureScreenByNames.
        return ApiInstance.data.getScreenByName(screen.name);
    }

    /**
     * Recursively clears the ids of every model that updateScreenData and saveFieldToDb will save.
     * This covers the action, the three field lists, each conditional with its fields, and the
     * child screens. A model left with an id would be saved as an update to a row that was
     * deleted.
     */
    private static void resetScreenIds(Screen s) {
        s.resetId();
        if (s.action != null){
            s.action.resetId();
        }
        for (Field f : s.fields) {
            resetFieldId(f);
        }
        for (Field f : s.footerFields) {
            resetFieldId(f);
        }
        for (Field f : s.hiddenFields) {
            resetFieldId(f);
        }
        for (Conditional c : s.conditionals) {
            c.resetId();
            for (Field f : c.fields) {
                resetFieldId(f);
            }
        }
        for (Screen child : s.childScreens) {
            resetScreenIds(child);
        }
    }

    /**
     * Clears the field's action, the field, each option and its links, and the field's own links,
     * matching what saveFieldToDb writes.
     */
    private static void resetFieldId(Field field) {
        if (field.action != null){
            field.action.resetId();
        }
        field.resetId();
        for (FieldOption fo : field.options) {
            fo.resetId();
            for (Link l : fo.links) {
                l.resetId();
            }
        }
        for (Link l : field.links) {
            l.resetId();
        }
    }

    @Override
    public List<Screen> getSecureScreens() {
        List<Screen> scrs = new ArrayList<>();

        ActiveAndroid.beginTransaction();
        try {
            List<Screen> screens = new Select().from(Screen.class).execute();
            for(Screen s : screens){
                if (s.dbParams.contains("TDScreenOptionHasSensitiveData")){
                    prepareDbScreen(s);
                    scrs.add(s);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }

        return scrs;
    }

    @Override
    public void deleteAuthCredentials() {
        List<HTTPCredential> credentials = new Select().from(HTTPCredential.class).execute();
        if (credentials != null && credentials.size() > 0){
            for (int i = 0; i < credentials.size(); i++) {
                HTTPCredential c = credentials.get(i);
                if (i != credentials.size() - 1) {
                    c.delete();
                }else{
                    c.password = "";
                    c.user = "";
                    c.save();
                }
            }
        }
        List<OauthParams> oauthParams = new Select().from(OauthParams.class).execute();
        if (oauthParams != null) {
            for (OauthParams p : oauthParams) {
                p.delete();
            }
        }
    }

    @Override
    public void deleteInactiveGeoCampaigns(ArrayList<String> activeGeoNames){
        List<GeoCampaign> camps = new Select().from(GeoCampaign.class).execute();
        if (camps != null && camps.size() != 0) {
            for(GeoCampaign c : camps){
                if (!activeGeoNames.contains(c.name))
                    deleteGeoCampaign(c);
            }
        }
    }

    @Override
    public void saveScreen(Screen screen) {
        screen.save();
    }

    @Override
    public GeoCampaign getGeoCampaignByName(String name) {
        if (name == null || name.isEmpty())
            return null;

        GeoCampaign c = new Select().from(GeoCampaign.class).where("name = ?", name).executeSingle();
        if (c != null){
            c.notifications = c.dbNotifications();
            c.geofences = c.dbGeofences();
        }else{
            return null;
        }
        return c;
    }

    @Override
    public void updateGeoCampaign(GeoCampaign cmp, List<Notification> nfts) {
        for(Notification n : cmp.notifications){
            //skip entries without a db id
            if(n.getId() == null)
                continue;
            if(n.action != null)
                n.action.delete();
            n.delete();
        }
        cmp.notifications = nfts;
        new Update(GeoCampaign.class).set("updated = " + cmp.updatedDate).where("name = ?", cmp.name).execute();
        for (Notification n : cmp.notifications){
            n.campaign = cmp;
            // ActiveAndroid stores a model reference as the referenced row's id, so the action is
            // saved before the notification that points to it. Its JSON is first stored as UTF-8
            // bytes.
            if(n.action != null){
                if(n.action.data != null){
                    n.action.dbData = n.action.data.toString().getBytes(Charset.forName("UTF-8"));
                }
                n.action.save();
            }
            n.save();
        }
    }

    @Override
    public void deleteGeoCampaign(GeoCampaign cmp) {
        if(cmp == null)
            return;
        ActiveAndroid.beginTransaction();
        try{
            for(Notification n : cmp.dbNotifications()){
                //skip entries without a db id
                if(n.getId() == null)
                    continue;
                if(n.action != null)
                    n.action.delete();
                n.delete();
            }
            for(TDGeofence g : cmp.dbGeofences()){
                //skip entries without a db id
                if(g.getId() == null)
                    continue;
                g.delete();
            }
            cmp.delete();
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void saveGeoCampaign(GeoCampaign c) {
        try{
            c.save();
            for(Notification n : c.notifications){
                if(n.action != null){
                    if(n.action.data != null){
                        n.action.dbData = n.action.data.toString().getBytes(Charset.forName("UTF-8"));
                    }
                    n.action.save();
                }
                n.save();
            }
            for(TDGeofence g : c.geofences){
                g.save();
            }
        }catch (Exception ex){
        }
    }

    @Override
    public TDGeofence getGeofenceById(String id){
        if(id == null || id.isEmpty())
            return null;

        TDGeofence g = new Select().from(TDGeofence.class).where("geofence_id = ?", id).executeSingle();
        if (g == null)
            return null;

        return g;
    }

    @Override
    public List<MonitoredGeofence> getMonitoredGeofences(){
        return new Select().from(MonitoredGeofence.class).execute();
    }

    @Override
    public List<GeoCampaign> getGeoCampaigns(){
        List<GeoCampaign> campaigns = new ArrayList<>();

        ActiveAndroid.beginTransaction();
        try{
            List<GeoCampaign> cs = new Select().from(GeoCampaign.class).execute();
            for (GeoCampaign c : cs) {
                c.geofences = c.dbGeofences();

                c.notifications = c.dbNotifications();
                for (Notification n : c.notifications) {
                    if (n.action != null && n.action.dbData != null)
                        deSerializeActionData(n.action);
                }
                campaigns.add(c);
            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }

        return campaigns;
    }

    @Override
    public Notification getNotificationByName(String name){
        if (name == null || name.isEmpty())
            return null;

        Notification _n = new Select().from(Notification.class).where("name = ?", name).executeSingle();
        if (_n == null)
            return null;
        _n.setData(deSerializeData(_n.dbData));
        if(_n.action != null && _n.action.dbData != null){
            deSerializeActionData(_n.action);
        }
        return _n;
    }

    @Override
    public void prepareDbFields(List<Field> fields){
        for (Field f : fields){
            f.params = deSerializeParams(f.dbParams);
            f.links = f.dblinks();
            f.options = f.dbOptions();
            for (FieldOption fo : f.options) {
                fo.links = fo.dbLinks();
            }
            if (!f.dbPadding.isEmpty()){
                f.padding = new Padding(f.dbPadding);
            }
            if(f.action != null && f.action.dbData != null){
                deSerializeActionData(f.action);
            }
            f.data = deSerializeData(f.dbData);
        }
    }

    /**
     * Parses the UTF-8 bytes as a JSONObject. If parsing fails, action.data keeps whatever value
     * it had.
     */
    public static void deSerializeActionData(Action action) {
        try {
            action.data = new JSONObject(new String(action.dbData, "UTF-8"));
        }catch (Exception ex){

        }
    }

    /**
     * Inverse of serializeParams. The pipe is escaped because split takes a regex. "a|b" gives [a,
     * b], while null or "" gives an empty list. A param that itself contains a pipe would come
     * back as two params.
     */
    private static ArrayList<String> deSerializeParams(String params){
        ArrayList<String> p = new ArrayList<>();
        if(params != null && !params.isEmpty()){
            String parts[] = params.split("\\|");
            for (int i = 0; i < parts.length; i++) {
                p.add(parts[i]);
            }
        }
        return p;
    }

    /**
     * Restores a screen read from the database, recursively for its children, in the order
     * children, fields, footer and hidden fields, conditionals, action, data.
     */
    private void prepareDbScreen(Screen scr){
        scr.params = deSerializeParams(scr.dbParams);

        //get child screens
        scr.childScreens = scr.dbChildScreens();
        for(Screen s : scr.childScreens){
            prepareDbScreen(s);
        }

        //get default fields, enters the coerced fields as well
        scr.fields = scr.dbFields();
        prepareDbFields(scr.fields);
        //remove the coerced fields
        for (int i = 0; i < scr.fields.size(); i++) {
            Field f = scr.fields.get(i);
            if(f.conditional != null){
                scr.fields.remove(f);
                // Steps back so the element that shifted into slot i is checked. In [a, c1, b],
                // removing c1 at index 1 moves b there, and without this b would be skipped.
                i--;
            }
        }

        //get footer and hidden
        scr.footerFields = scr.dbFooterFields();
        prepareDbFields(scr.footerFields);
        scr.hiddenFields = scr.dbHiddenFields();
        prepareDbFields(scr.hiddenFields);

        //get conditionals and respective fields
        scr.conditionals = scr.dbConditionals();
        for (Conditional c : scr.conditionals) {
            c.fields = c.dbFields();
            prepareDbFields(c.fields);
        }

        if (scr.action != null && scr.action.dbData != null){
            deSerializeActionData(scr.action);
        }

        scr.data = deSerializeData(scr.dbData);
    }

    @Override
    public Screen getScreenByName(String name) {
        if (name == null || name.isEmpty())
            return null;

        if (ApiInstance.dataManager.secureScreenByNames.containsKey(name)) {
            return ApiInstance.dataManager.secureScreenByNames.get(name);
        }
        List<Screen> screens = new Select().from(Screen.class).where("name = ?", name).orderBy("timestamp ASC").execute();
        if (screens == null || screens.size() == 0)
            return null;
        Screen scr = screens.get(screens.size() - 1);
        prepareDbScreen(scr);
        String addMsg = "";
        if(scr.action != null){
            addMsg = " action: " + scr.action.type + " : " + scr.action.value;
        }
        Logger.TDLogV(this, " getScreenByName: " + scr.name + " | " + scr.identifier + " | " + scr.osController + " | " + addMsg + " | " + scr.hashCode);
        return scr;
    }

    @Override
    public Screen getScreenByIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty())
            return null;

        if (ApiInstance.dataManager.secureScreenByIdentifiers.containsKey(identifier)) {
            return ApiInstance.dataManager.secureScreenByIdentifiers.get(identifier);
        }

        Screen scr = new Select().from(Screen.class).where("identifier = ?", identifier).executeSingle();
        if (scr == null)
            return null;

        prepareDbScreen(scr);
        String addMsg = "";
        if(scr.action != null){
            addMsg = " action: " + scr.action.type + " : " + scr.action.value;
        }
        Logger.TDLogV(this, " getScreenByIdentifier: " + scr.name + " | " + scr.identifier + " | " + scr.osController + " | " + addMsg + " | " + scr.hashCode);
        return scr;
    }

    @Override
    public void saveScreens(List<Screen> screens){
        ActiveAndroid.beginTransaction();
        try{
            for(Screen s : screens){
                saveScreenToDbInternal(s);
            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Saves one screen and then, one by one, its children. A sensitive screen is diverted to
     * memory while in-memory mode is on, and so are its children, because they are only reached
     * below.
     */
    private void saveScreenToDbInternal(Screen s){
        if (s == null)
            return;

        //screens with sensitive data are kept in memory only while in-memory mode is on
        if (s.params.contains("TDScreenOptionHasSensitiveData") && ApiInstance.dataManager.dataInMemory){
            ApiInstance.dataManager.saveScreenToMemory(s);
            return;
        }

        // Skips the write when a row with the same name, identifier, hashCode and appVersion
        // exists. A stored hashCode of '-1' never counts as a match, so such screens are rewritten
        // every time.
        if (new Select().from(Screen.class)
                .where("name = ? AND identifier = ? AND hashCode = ? AND appVersion = ? AND hashCode != '-1'",
                        s.name,
                        s.identifier,
                        s.hashCode,
                        s.appVersion).exists())
            return;

        // Any older row with the same name and identifier is removed with its whole stored tree,
        // its child rows included, before the new data is written. That keeps at most one row per
        // pair from this path.
        if (new Select().from(Screen.class)
                .where("name = ? AND identifier = ?", s.name, s.identifier).exists()) {
            deleteScreenFromDbInternal(new Select().from(Screen.class)
                    .where("name = ? AND identifier = ?", s.name, s.identifier).executeSingle());
        }

        updateScreenData(s);

        for(Screen child : s.childScreens){
            saveScreenToDbInternal(child);
        }
    }

    /**
     * Walks the stored relations (dbFields, dbConditionals, dbChildScreens) rather than the
     * in-memory lists, so it removes what is actually in the database. A screen without a row id
     * is left alone. Children are handled recursively, and the screen row goes last.
     */
    private void deleteScreenFromDbInternal(Screen s){
        if (s == null || s.getId() == null)
            return;
        if (s.action != null && s.action.getId() != null)
            s.action.delete();

        deleteFieldsFromDb(s.dbFields());
        deleteFieldsFromDb(s.dbFooterFields());
        deleteFieldsFromDb(s.dbHiddenFields());

        for (Conditional c : s.dbConditionals()) {
            if(c.getId() == null)
                continue;
            deleteFieldsFromDb(c.dbFields());
            c.delete();
        }
        for (Screen child : s.dbChildScreens()){
            deleteScreenFromDbInternal(child);
        }

        s.delete();
    }

    /**
     * For each saved field, removes its action, each option's links and then the option, its own
     * links, and finally the field. Rows without an id are skipped.
     */
    private static void deleteFieldsFromDb(List<Field> fields){
        for (Field f : fields) {
            //skip entries without a db id
            if(f.getId() == null)
                continue;
            if (f.action != null && f.action.getId() != null)
                f.action.delete();
            for (FieldOption o : f.dbOptions()) {
                for (Link l : o.dbLinks()) {
                    l.delete();
                }
                o.delete();
            }
            for (Link l : f.dblinks()) {
                l.delete();
            }
            f.delete();
        }
    }

    /**
     * Converts the screen's data and params into their stored columns and saves the action before
     * the screen row, so the screen's reference gets the action's id. It then saves the screen
     * row, every field in the three lists and each conditional before its fields. Child screens
     * are not saved here.
     */
    private void updateScreenData(Screen s){
        if (s == null)
            return;
        s.dbData = serializeData(s.data);
        s.dbParams = serializeParams(s.params);
        if(s.action != null){
            if(s.action.data != null){
                s.action.dbData = s.action.data.toString().getBytes(Charset.forName("UTF-8"));
            }
            s.action.save();
        }

        saveScreen(s);

        for (Field f : s.fields) {
            f.dbData = serializeData(f.data);
            saveFieldToDb(f);
        }
        for (Field f : s.footerFields) {
            f.dbData = serializeData(f.data);
            saveFieldToDb(f);
        }
        for (Field f : s.hiddenFields) {
            f.dbData = serializeData(f.data);
            saveFieldToDb(f);
        }
        for (Conditional c : s.conditionals) {
            c.save();
            for (Field f : c.fields) {
                f.dbData = serializeData(f.data);
                saveFieldToDb(f);
            }
        }
    }

    //this method generates serialized version of the map
    //values are stored as byte arrays under keys tagged .jo, .ja or .se
    //The algorithm then converts the map to single byte array to represent the whole field/screen data
    @Override
    public byte[] serializeData(HashMap<String, Object> data){
        if (data.size() == 0)
            return null;

        ByteArrayOutputStream baos;
        HashMap<String, Object> map = new HashMap<>();

        for(Map.Entry<String, Object> item : data.entrySet()){
            if(item.getValue() instanceof JSONObject){
                try {
                    map.put(item.getKey() + ".jo",
                            item.getValue().toString().getBytes(Charset.forName("UTF-8")));
                }catch (Exception ex){
                    continue;
                }
            }else if (item.getValue() instanceof JSONArray){
                try {
                    map.put(item.getKey() + ".ja",
                            item.getValue().toString().getBytes(Charset.forName("UTF-8")));
                }catch (Exception ex){
                    continue;
                }
            }
            else if(item.getValue() instanceof Serializable){
                try {
                    baos = new ByteArrayOutputStream(512);
                    ObjectOutputStream os = new ObjectOutputStream(baos);
                    os.writeObject(item.getValue());
                    map.put(item.getKey() + ".se", baos.toByteArray());
                }catch (Exception ex){
                    continue;
                }
            }
        }

        try {
            baos = new ByteArrayOutputStream(512);
            ObjectOutputStream os = new ObjectOutputStream(baos);
            os.writeObject(map);
            return baos.toByteArray();
        } catch (Exception ignored) {

        }

        return null;
    }

    /**
     * Joins the non-empty params with "|". ["a", "b"] gives "a|b", and ["a", "", "b"] also gives
     * "a|b", because a skipped param adds no delimiter.
     */
    private static String serializeParams(ArrayList<String> params){
        StringBuilder prmStr = new StringBuilder();
        for (int i = 0; i < params.size(); i++){
            String s = params.get(i);
            if(s.isEmpty())
                continue;

            prmStr.append(s);
            //each param will be appended as string with | as delimiter; we don't need the delimiter
            //if the current param is the last one
            if(params.size() > 1 && i < params.size() - 1)
                prmStr.append("|");
        }
        return prmStr.toString();
    }

    /**
     * Saves the action first, then the field with its params joined, then each option before its
     * links, then the field's links. Callers must set f.dbData beforehand.
     */
    private static void saveFieldToDb(Field f){
        if (f.action != null){
            if(f.action.data != null){
                f.action.dbData = f.action.data.toString().getBytes(Charset.forName("UTF-8"));
            }
            f.action.save();
        }
        f.dbParams = serializeParams(f.params);
        f.save();
        for(FieldOption fo : f.options){
            fo.save();
            for(Link l : fo.links){
                l.save();
            }
        }
        for(Link l : f.links){
            l.save();
        }
    }

    /**
     * Deletes every row of the six screen-related tables directly, without walking relations, in
     * one transaction. Users, credentials and geofencing data are untouched. The method is
     * synchronized on the class, so two calls cannot interleave.
     */
    public static synchronized void deleteAllScreenData() {
        ActiveAndroid.beginTransaction();
        try{
            List<Screen> list = new Select().from(Screen.class).execute();
            if (list != null) {
                for (Screen scr : list) {
                    scr.delete();
                }
            }
            List<Field> listFields = new Select().from(Field.class).execute();
            if (listFields != null) {
                for (Field fld : listFields) {
                    fld.delete();
                }
            }
            List<FieldOption> listFieldOptions = new Select().from(FieldOption.class).execute();
            if (listFieldOptions != null) {
                for (FieldOption opt : listFieldOptions) {
                    opt.delete();
                }
            }
            List<Conditional> listConditionals = new Select().from(Conditional.class).execute();
            if (listConditionals != null) {
                for (Conditional opt : listConditionals) {
                    opt.delete();
                }
            }
            List<Action> listActions = new Select().from(Action.class).execute();
            if (listActions != null) {
                for (Action opt : listActions) {
                    opt.delete();
                }
            }
            List<Link> listLink = new Select().from(Link.class).execute();
            if (listLink != null) {
                for (Link opt : listLink) {
                    opt.delete();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public User currentUser(){
        User u = new Select().from(User.class).executeSingle();
        ApiInstance.currentUser = u;
        return u;
    }

    public static void initDb(Context appContext){
        // Returns early once a DbData is installed, so repeated calls neither reset the
        // preferences nor reinitialise the database.
        if(ApiInstance.data instanceof DbData)
            return;

        ApiInstance.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        ApiInstance.prefsEditor = ApiInstance.prefs.edit();

        ApiInstance.appContext = appContext;
        ApiInstance.data = new DbData();

        //derive the database key before opening the encrypted database
        getDbk(appContext);
        // SQLCipher's native libraries must be loaded before ActiveAndroid opens the database
        // through them.
        SQLiteDatabase.loadLibs(appContext);
        ActiveAndroid.initialize(appContext);
    }
}
