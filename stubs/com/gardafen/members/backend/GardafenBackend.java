// Stand-in for the SDK's backend, which can't be had here: a small in-memory HTTP backend on 127.0.0.1 that answers the paths the SDK calls.
package com.gardafen.members.backend;

import static com.gardafen.members.backend.BackendScreens.action;
import static com.gardafen.members.backend.BackendScreens.arr;
import static com.gardafen.members.backend.BackendScreens.iso;
import static com.gardafen.members.backend.BackendScreens.obj;

import com.gardafen.members.backend.BackendModel.Allergy;
import com.gardafen.members.backend.BackendModel.Campaign;
import com.gardafen.members.backend.BackendModel.CampaignNotification;
import com.gardafen.members.backend.BackendModel.Place;
import com.gardafen.members.backend.BackendModel.CatalogEntry;
import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Doctor;
import com.gardafen.members.backend.BackendModel.Image;
import com.gardafen.members.backend.BackendModel.Medication;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.backend.BackendModel.Message;
import com.gardafen.members.backend.BackendModel.Payment;
import com.gardafen.members.backend.BackendModel.Pharmacy;
import com.gardafen.members.backend.BackendModel.Provider;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend the SDK talks to, reduced to what the SDK calls. Start it, point
 * GardafenAPI.tasBaseUrl at start()'s URL, seed members with addMember, and use the same API token
 * in the SDK. Every answer is computed from the records kept here.
 *
 * Every request must carry the API token in Gardafen-API-Request-Token (the Terms of Use page
 * excepted); all paths except token_login, sdk/registration, registrations_search,
 * field_validation, the password login and the password reset also need a session token
 * (Authorization: Bearer) issued by token_login, token_refresh, a finished registration or a
 * password sign-in.
 * Failures answer 401/404/422 with {"error": message}.
 */
public final class GardafenBackend {

    public static final String API_TOKEN_HEADER = "Gardafen-API-Request-Token";

    /** Lifetime of session and video tokens. */
    private static final long TOKEN_SECONDS = 3600;

    private static final Pattern ROW_KEY = Pattern.compile("(.*\\.\\d+)\\.(\\w+)");

    public final String apiToken;
    public String displayBrand = "Gardafen";
    public String displayPhone = "1-800-555-0100";
    public String displayEmail = "members@gardafen.example";
    /** apiKey handed to the video client in video_auth_details. */
    public String videoApiKey = "local-video";

    private final BackendTokens tokens = new BackendTokens();
    private final Map<String, Member> membersByToken = new LinkedHashMap<>();
    private final Map<Integer, Member> membersById = new HashMap<>();
    private final Map<Long, Consult> consults = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Pharmacy> pharmacies = new ArrayList<>();
    private final List<Provider> providers = new ArrayList<>();
    private final List<String> employers = new ArrayList<>();
    private final List<String> serviceStates = new ArrayList<>();
    private final Map<String, Payment> payments = new HashMap<>();
    /** Username of the last password sign-in with "Remember me" ticked; the login screen carries it. */
    private String rememberedUsername;
    /**
     * With this set, a visit request offers an images step (ConsultationImagesPcp) before it is
     * made: photos are optional, but an attached_images list sent must hold one.
     */
    public boolean askForImages;
    /** Price of a visit, e.g. "49.00"; with one set, a visit request is paid through PayPal first. */
    public String visitCost;
    private final List<CatalogEntry> drugs = new ArrayList<>();
    private final List<CatalogEntry> allergens = new ArrayList<>();
    private final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    private long lastId = 1000;
    private final String videoSessionPrefix = UUID.randomUUID().toString();
    private HttpServer server;

    public GardafenBackend(String apiToken) {
        this.apiToken = apiToken;
    }

    // ---- lifecycle

    /** Listens on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:41234". */
    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---- records (seeding and inspection)

    /** A registered member: token_login logs them in. */
    public synchronized Member addMember(String ssoToken, String firstName, String lastName) {
        Member m = addUnregisteredMember(ssoToken, firstName, lastName);
        m.userName = (firstName + "." + lastName).toLowerCase(Locale.US);
        m.email = m.userName + "@example.com";
        m.registered = true;
        return m;
    }

    /** A valid token whose member must register (screens/sdk/registration) before logging in. */
    public synchronized Member addUnregisteredMember(String ssoToken, String firstName, String lastName) {
        Member m = new Member(ssoToken, (int) ++lastId, (int) ++lastId, firstName, lastName);
        m.phone = "2175550123";
        membersByToken.put(ssoToken, m);
        membersById.put(m.memberId, m);
        return m;
    }

    /** scheduledDt is UTC "yyyy-MM-dd'T'HH:mm:ss'Z'", or null for now. */
    public synchronized Consult addConsult(Member member, String reason, String status, String scheduledDt) {
        Consult c = new Consult(++lastId, member, reason, status, "SCH",
                scheduledDt == null ? iso(System.currentTimeMillis()) : scheduledDt, UUID.randomUUID().toString());
        consults.put(c.id, c);
        return c;
    }

    public synchronized Message addMessage(Consult consult, String sender, String body) {
        Message msg = new Message(++lastId, consult, sender, body, iso(System.currentTimeMillis()));
        messages.add(msg);
        return msg;
    }

    public synchronized Medication addMedication(Member m, String name, String code, String dosage) {
        Medication med = new Medication();
        med.name = name;
        med.code = code;
        med.dosage = dosage;
        m.medications.add(med);
        return med;
    }

    public synchronized Allergy addAllergy(Member m, String reactant, String reaction) {
        Allergy a = new Allergy();
        a.reactant = reactant;
        a.reaction = reaction;
        a.type = "Food";
        m.allergies.add(a);
        return a;
    }

    public synchronized Doctor addDoctor(Member m, String firstName, String lastName, String specialty, String phone) {
        Doctor d = new Doctor(++lastId);
        d.firstName = firstName;
        d.lastName = lastName;
        d.specialty = specialty;
        d.phone = phone;
        m.doctors.add(d);
        return d;
    }

    /** phone: ten digits, e.g. "2175550100". */
    public synchronized Pharmacy addPharmacy(String name, String address1, String city, String state, String zip,
                                             String phone, double latitude, double longitude) {
        Pharmacy p = new Pharmacy(++lastId, String.format(Locale.US, "%07d", lastId));
        p.name = name;
        p.address1 = address1;
        p.city = city;
        p.state = state;
        p.zip = zip;
        p.phone = phone;
        p.latitude = latitude;
        p.longitude = longitude;
        pharmacies.add(p);
        return p;
    }

    /** With providers present, a visit request asks the member to choose one before it is made. */
    public synchronized Provider addProvider(String name, String specialty, boolean acceptsVideo) {
        Provider pr = new Provider(++lastId, name, specialty, acceptsVideo);
        providers.add(pr);
        return pr;
    }

    /** With employers present, registration first asks for one of them (registrations_search). */
    public synchronized void addEmployer(String name) {
        employers.add(name);
    }

    /** A code sent to the member; until it is entered, registration asks for it (HaveCodeViewController). */
    public synchronized String issueActivationCode(Member m) {
        m.activationCode = String.format(Locale.US, "%06d", Math.floorMod(UUID.randomUUID().getLeastSignificantBits(), 1000000L));
        return m.activationCode;
    }

    /** The link of a password reset mail to the member: it opens MainActivity, whose reset screen sets a new password once. */
    public synchronized String passwordResetLink(Member m) throws JSONException {
        String token = tokens.issue(obj("purpose", "password_reset", "member_id", m.memberId), TOKEN_SECONDS);
        return baseUrl() + "/screens/authentication/forgot_password_token?token=" + token;
    }

    /** With service states present (codes like "OH"), a visit request first asks where the member is. */
    public synchronized void addServiceState(String code) {
        serviceStates.add(code);
    }

    /** Catalog for ehr/drug_search. */
    public synchronized void addDrug(String name, String code) {
        drugs.add(new CatalogEntry(name, code));
    }

    /** Catalog for ehr/allergy_search_v2. */
    public synchronized void addAllergen(String name, String code) {
        allergens.add(new CatalogEntry(name, code));
    }

    /** A location campaign; add its notifications and geofences to the lists of the record returned. */
    public synchronized Campaign addCampaign(String name, double radiusMiles) {
        Campaign c = new Campaign(name, System.currentTimeMillis(), radiusMiles);
        campaigns.put(name, c);
        return c;
    }

    /** Requested, Started, Completed, Cancelled or Locked; consult_status reports it. */
    public synchronized void setConsultStatus(long consultId, String status) {
        consults.get(consultId).status = status;
    }

    /** Every session and video token issued so far expires: later calls with them answer 401. */
    public synchronized void expireSessions() {
        tokens.expireAll();
    }

    public synchronized Member member(String ssoToken) {
        return membersByToken.get(ssoToken);
    }

    public synchronized List<Consult> consults(Member m) {
        List<Consult> list = new ArrayList<>();
        for (Consult c : consults.values()) {
            if (c.member == m) {
                list.add(c);
            }
        }
        return list;
    }

    public synchronized List<Message> messages(Consult c) {
        List<Message> list = new ArrayList<>();
        for (Message msg : messages) {
            if (msg.consult == c) {
                list.add(msg);
            }
        }
        return list;
    }

    // ---- HTTP

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // "//get_image/large" reaches us as a URI with authority "get_image"; it and "/path"
            // become "get_image/large" and "path".
            URI uri = ex.getRequestURI();
            String path = (uri.getScheme() == null && uri.getRawAuthority() != null ? uri.getRawAuthority() : "")
                    + uri.getRawPath();
            path = path.replaceAll("^/+", "");
            Object reply;
            synchronized (this) {
                reply = route(ex.getRequestMethod() + " " + path, ex.getRequestHeaders(),
                        params(uri.getRawQuery(), ex.getRequestHeaders(), body), body);
            }
            if (reply instanceof byte[]) {
                type = "application/pdf";
                out = (byte[]) reply;
            } else if (reply instanceof String) {
                type = "text/html; charset=utf-8";
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof Image) {
                type = ((Image) reply).contentType;
                out = ((Image) reply).bytes;
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            out = ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Returns a JSONObject, a JSONArray, an Image, the bytes of a PDF or the text of an HTML page. */
    private Object route(String call, Headers headers, Map<String, String> p, byte[] body) throws Exception {
        if (call.equals("GET agreements/terms_of_use")) {
            // A page the agreement's web view loads, as any browser would: no API token.
            return BackendSignInScreens.termsOfUse(displayBrand);
        }
        if (!apiToken.equals(headers.getFirst(API_TOKEN_HEADER))) {
            throw new HttpError(401, "Invalid API token.");
        }
        switch (call) {
            case "POST authentication/token_login": return tokenLogin(p);
            case "POST screens/sdk/registration": return registration(p);
            case "GET registrations_search": return registrationsSearch(p);
            case "POST field_validation": return fieldValidation(p);
            case "POST authentication/login": return passwordLogin(p);
            case "POST screens/authentication/forgot_password_token":
                return envelope(true, BackendSignInScreens.passwordReset(resetMember(p.get("token")), p.get("token")));
            case "POST screens/authentication/reset_password": return resetPassword(p);
            default: break;
        }
        String session = sessionToken(headers);
        JSONObject claims = session == null ? null : tokens.verify(session);
        Member m = claims == null ? null : membersById.get(claims.optInt("domainId"));
        if (m == null) {
            throw new HttpError(401, "Your session has expired. Please log in again.");
        }
        switch (call) {
            case "POST authentication/token_refresh": return obj("authentication", authentication(m));
            case "DELETE authentication/logout":
                tokens.revoke(session);
                return obj("logged_out", true);
            case "POST screens/dashboard": return withSignInScreens(dashboard(m));
            case "POST screens/request_consult/start": return requestConsult(m, p);
            case "POST screens/video_room": return videoRoom(m, p);
            case "POST screens/one_click_video": return oneClickVideo(m, p);
            case "POST campaigns": return campaignsJson();
            case "POST geofences": return geofencesJson(p);
            case "POST screens/kinsa":
                if (p.containsKey("save") && p.containsKey("kinsa_data")) {
                    m.kinsaReadings.add(p.get("kinsa_data"));
                }
                return envelope(true, BackendScreens.kinsa(m));
            case "POST consult_status": return consultStatus(m, p);
            case "POST video/log": return videoLog(m, p);
            case "GET members_consultations": return consultsJson(m);
            case "GET members_messages": return messagesJson(m);
            case "POST screens/message_center": return messageCenter(m);
            case "POST screens/consultations":
                return envelope(true, BackendScreens.consultationList(consults(m)), BackendScreens.consultationDetail());
            case "POST screens/sdk/message_center/thread_details_for_consult":
            case "POST screens/message_center/thread_details_for_consult": return threadDetails(m, p);
            case "POST screens/account_settings": return accountSettings(m, p);
            case "POST screens/medical_info": return medicalInfo(m, p);
            case "POST screens/image_upload_info":
                if ("images".equals(p.get("list"))) {
                    return envelope(true, BackendScreens.imagesList(m));
                }
                return envelope(true, BackendScreens.imageUploadInfo(m), BackendScreens.photoModal(),
                        BackendScreens.imageUploadComplete());
            case "POST push/register":
                String pushToken = required(p, "FirebaseToken");
                if (!m.pushTokens.contains(pushToken)) {
                    m.pushTokens.add(pushToken);
                }
                return obj("registered", true);
            case "GET ehr/drug_search": return catalogSearch(drugs, "drugs", p);
            case "GET ehr/allergy_search_v2": return catalogSearch(allergens, "allergies", p);
            case "POST erx/pharmacy/search": return pharmacySearch(p);
            case "POST paypal/payments": return paypalPayment(m, p);
            case "GET paypal/payments/success": return paypalDone(m, p, "Paid");
            case "GET paypal/payments/cancel": return paypalDone(m, p, "Cancelled");
            case "POST photo_uploads": return photoUpload(m, p, headers, body);
            case "GET get_image/large": return image(m, p);
            case "POST documents/visit_summary": return visitSummary(m, p);
            case "POST screens/visit_history": return envelope(true, BackendSignInScreens.visitHistory(consults(m)));
            case "POST screens/health_summary": return envelope(true, BackendSignInScreens.healthSummary(m));
            case "POST screens/account_settings/billing": return billing(m, p);
            case "POST screens/account_settings/security": return security(m, p);
            case "POST screens/account_settings/contact_preferences": return contactPreferences(m, p);
            case "POST screens/account_settings/emergency_contact": return emergencyContact(m, p);
            case "POST screens/account_settings/authorized_consenters": return authorizedConsenters(m, p);
            default: throw new HttpError(404, "Unknown path: " + call);
        }
    }

    /** Query parameters plus a JSON body flattened to dotted keys ({"a":{"b":1}} gives "a.b" = "1"). */
    private static Map<String, String> params(String rawQuery, Headers headers, byte[] body) throws HttpError {
        Map<String, String> p = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String type = headers.getFirst("Content-Type");
        if (body.length > 0 && type != null && type.contains("json")) {
            try {
                flatten("", new JSONObject(new String(body, StandardCharsets.UTF_8)), p);
            } catch (JSONException e) {
                throw new HttpError(400, "The body is not a JSON object.");
            }
        }
        return p;
    }

    private static void flatten(String prefix, Object value, Map<String, String> out) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                flatten(prefix.isEmpty() ? key : prefix + "." + key, o.get(key), out);
            }
        } else if (value instanceof JSONArray && ((JSONArray) value).length() == 0) {
            // An empty list is kept as its key, so a list sent empty differs from one left out.
            out.put(prefix, "");
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                flatten(prefix + "." + i, a.get(i), out);
            }
        } else if (value != JSONObject.NULL) {
            out.put(prefix, String.valueOf(value));
        }
    }

    private static String required(Map<String, String> p, String key) throws HttpError {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new HttpError(422, key + " is required.");
        }
        return value.trim();
    }

    /** The first Bearer token of the request that this backend issued and still honours. */
    private String sessionToken(Headers headers) {
        List<String> values = headers.get("Authorization");
        if (values != null) {
            for (String value : values) {
                if (value.startsWith("Bearer ") && tokens.verify(value.substring(7).trim()) != null) {
                    return value.substring(7).trim();
                }
            }
        }
        return null;
    }

    // ---- envelopes and shared parts

    private static JSONObject envelope(boolean showScreens, JSONObject... screens) throws JSONException {
        return obj("screens", arr((Object[]) screens), "actions", arr(), "hidden_fields", obj(), "errors", arr(),
                "show_screens", showScreens);
    }

    private static JSONObject memberJson(Member m) throws JSONException {
        return obj("person_id", m.personId, "member_id", m.memberId, "domain_id", m.memberId, "first_nm", m.firstName,
                "last_nm", m.lastName, "user_nm", m.userName, "email", m.email);
    }

    /** A new session token with the fields JWT, Gardafen.loginWithToken and User read. */
    private JSONObject authentication(Member m) throws JSONException {
        String token = tokens.issue(obj("domain", "Member", "domainId", m.memberId, "person_id", m.personId), TOKEN_SECONDS);
        return obj("token", token, "jwt_token", token, "domain", "Member", "domainId", m.memberId,
                "person_id", m.personId, "domain_id", m.memberId);
    }

    /** The video session of a visit; unique to this backend, so that rooms left by earlier backends in the process stay apart. */
    public String videoSessionId(Consult c) {
        return "session-" + videoSessionPrefix + "-" + c.id;
    }

    private JSONObject videoAuth(Consult c) throws JSONException {
        String session = videoSessionId(c);
        return obj("apiKey", videoApiKey, "sessionId", session, "token", "T1==" + tokens.digest(session + ":" + c.member.memberId),
                "jwt", tokens.issue(obj("purpose", "video", "consult_id", c.id, "member_id", c.member.memberId), TOKEN_SECONDS));
    }

    private Consult ownConsult(Member m, String id) throws HttpError {
        Consult c;
        try {
            c = consults.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            throw new HttpError(422, "Invalid visit id: " + id);
        }
        if (c == null || c.member != m) {
            throw new HttpError(404, "Visit not found.");
        }
        return c;
    }

    private static String tomorrowMorning() {
        long day = 24L * 3600 * 1000;
        return iso((System.currentTimeMillis() / day + 1) * day + 9 * 3600 * 1000);
    }

    private static boolean isNo(String flag) {
        return "N".equalsIgnoreCase(flag) || "false".equalsIgnoreCase(flag) || "0".equals(flag);
    }

    // ---- sign-in and registration

    private JSONObject tokenLogin(Map<String, String> p) throws Exception {
        Member m = membersByToken.get(required(p, "sso_token"));
        if (m == null || !m.registered) {
            return obj("valid", m != null, "registered", false);
        }
        return obj("display_brand", displayBrand, "display_contact_phone", displayPhone, "display_email", displayEmail,
                "authentication", authentication(m), "member", memberJson(m));
    }

    private JSONObject registration(Map<String, String> p) throws Exception {
        String sso = required(p, "sso_token");
        Member m = membersByToken.get(sso);
        if (m == null) {
            throw new HttpError(422, "Member not valid.");
        }
        String post = p.getOrDefault("post_registration_path", "");
        String step = p.getOrDefault("step", "");
        if (!m.registered && step.equals("employer")) {
            if (!employers.contains(p.getOrDefault("tag_name", ""))) {
                throw new HttpError(422, "A valid company name must be selected");
            }
            m.employer = p.get("tag_name");
        } else if (!m.registered && step.equals("account")) {
            String userName = p.getOrDefault("username", "").trim();
            String email = p.getOrDefault("email", "").trim();
            String error = usernameError(userName);
            if (error == null) {
                error = emailError(email);
            }
            if (error != null) {
                return envelope(false).put("errors", arr(error));
            }
            m.userName = userName;
            m.email = email;
            m.registered = true;
        } else if (!m.registered && step.equals("code")) {
            if (m.activationCode == null || !m.activationCode.equals(p.getOrDefault("activation_code", "").trim())) {
                return envelope(false).put("errors", arr("That activation code is not valid."));
            }
            if (!"true".equals(p.get("terms_of_service.accepted"))) {
                return envelope(false).put("errors", arr("Please accept the Terms of Use."));
            }
            m.activationCode = null;
            m.termsAccepted = true;
        }
        if (!m.registered) {
            JSONObject stepData = obj("sso_token", sso, "post_registration_path", post.isEmpty() ? null : post);
            if (m.activationCode != null) {
                return envelope(true, BackendSignInScreens.activation(m, stepData.put("step", "code"), baseUrl() + "/agreements/terms_of_use"),
                        BackendSignInScreens.scanHealthCard(m), BackendSignInScreens.login(true, rememberedUsername),
                        BackendSignInScreens.serverSwitcher(baseUrl()));
            }
            if (m.employer == null && !employers.isEmpty()) {
                return envelope(true, BackendScreens.registrationLookup(stepData.put("step", "employer")));
            }
            return envelope(true, BackendScreens.registrationAccount(m, stepData.put("step", "account")));
        }
        JSONObject reply = post.contains("dashboard") ? withSignInScreens(dashboard(m)) : envelope(true, BackendScreens.allSet(m));
        return reply.put("member", memberJson(m)).put("authentication", authentication(m));
    }

    private String usernameError(String userName) {
        if (userName.isEmpty()) {
            return "Username is required.";
        }
        if (userName.length() < 4) {
            return "Username must be at least 4 characters.";
        }
        for (Member other : membersByToken.values()) {
            if (userName.equalsIgnoreCase(other.userName)) {
                return "This username is already taken.";
            }
        }
        return null;
    }

    private static String emailError(String email) {
        if (email.isEmpty()) {
            return "Email is required.";
        }
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : "Enter a valid email address.";
    }

    private JSONObject registrationsSearch(Map<String, String> p) throws JSONException {
        String term = p.getOrDefault("term", "").trim().toLowerCase(Locale.US);
        if (term.length() < 3) {
            return obj("error_code", 2, "message", "Type at least 3 letters of the name.");
        }
        JSONArray tags = arr();
        for (int i = 0; i < employers.size(); i++) {
            if (employers.get(i).toLowerCase(Locale.US).contains(term)) {
                tags.put(obj("tag_name", employers.get(i), "tag_id", i + 1));
            }
        }
        return obj("error_code", -1, "tags", tags);
    }

    private JSONObject fieldValidation(Map<String, String> p) throws Exception {
        String name = required(p, "field_name").toLowerCase(Locale.US);
        String value = p.getOrDefault("value", "").trim();
        String error;
        if (name.contains("user")) {
            error = usernameError(value);
        } else if (name.contains("email")) {
            error = emailError(value);
        } else {
            error = value.isEmpty() ? "This field is required." : null;
        }
        return error == null ? obj("valid", true) : obj("error", error);
    }

    /** The member whose username and password these are signs in; their SSO token is then registered too. */
    private JSONObject passwordLogin(Map<String, String> p) throws Exception {
        String userName = p.getOrDefault("username", "").trim();
        Member m = null;
        for (Member each : membersByToken.values()) {
            m = each.password != null && userName.equalsIgnoreCase(each.userName) ? each : m;
        }
        if (m == null || !m.password.equals(p.getOrDefault("password", ""))) {
            return envelope(false).put("errors", arr("The username or password is incorrect."));
        }
        m.registered = true;
        rememberedUsername = "Y".equals(p.get("remember_user")) ? m.userName : null;
        return signedIn(m);
    }

    /** The member of a reset token this backend issued and that was not used yet. */
    private Member resetMember(String token) throws HttpError {
        JSONObject claims = tokens.verify(token);
        Member m = claims == null || !claims.optString("purpose").equals("password_reset") ? null : membersById.get(claims.optInt("member_id"));
        if (m == null) {
            throw new HttpError(422, "This password reset link is not valid or has expired.");
        }
        return m;
    }

    private JSONObject resetPassword(Map<String, String> p) throws Exception {
        String token = required(p, "reset_token");
        Member m = resetMember(token);
        m.password = required(p, "password");
        tokens.revoke(token);
        return signedIn(m);
    }

    /** Adds the screens that MainActivity shows after the Log out that the reply's screens offer. */
    private JSONObject withSignInScreens(JSONObject reply) throws JSONException {
        reply.getJSONArray("screens").put(BackendSignInScreens.login(false, rememberedUsername))
                .put(BackendSignInScreens.serverSwitcher(baseUrl()));
        return reply;
    }

    /** Home with a new session and the member's record as primary_member, which LoginViewController keeps. */
    private JSONObject signedIn(Member m) throws JSONException {
        return dashboard(m).put("authentication", authentication(m)).put("data", obj("primary_member", memberJson(m)));
    }

    // ---- home, visits and video

    private JSONObject dashboard(Member m) throws JSONException {
        List<Consult> upcoming = new ArrayList<>();
        JSONObject videoAuth = new JSONObject();
        for (Consult c : consults(m)) {
            if (c.isUpcoming()) {
                upcoming.add(c);
                videoAuth.put("" + c.id, videoAuth(c));
            }
        }
        int unread = 0;
        for (Message msg : messages) {
            unread += msg.consult.member == m && !msg.read ? 1 : 0;
        }
        return envelope(true, BackendScreens.dashboard(m, upcoming, videoAuth, unread), BackendScreens.mainMenu(displayBrand))
                .put("member", memberJson(m));
    }

    private JSONObject requestConsult(Member m, Map<String, String> p) throws Exception {
        String step = p.getOrDefault("step", "");
        JSONObject visitStep = visitStep(m, p, step);
        if (visitStep != null) {
            return visitStep;
        }
        if (step.equals("submit")) {
            String reason = required(p, "reason");
            String mode = p.getOrDefault("mode", "OND");
            if (m.phone == null) {
                String phone = p.getOrDefault("phone_number", "").replaceAll("\\D", "");
                if (!p.containsKey("phone_number")) {
                    return envelope(true, BackendScreens.consultContact(m));
                }
                if (phone.length() != 10) {
                    return envelope(false).put("errors", arr("Enter a 10-digit phone number."));
                }
                m.phone = phone;
            }
            Payment paid = payments.get(p.getOrDefault("paypal_token", ""));
            if (visitCost != null && (paid == null || paid.member != m || !paid.status.equals("Paid"))) {
                paid = cardPayment(m, p);
            }
            if (visitCost != null && paid == null) {
                JSONObject stepData = obj("step", "submit", "mode", mode, "request_dt", p.get("request_dt"), "reason", reason);
                return envelope(true, p.containsKey("card") ? BackendVisitScreens.creditCard(m, visitCost)
                        : BackendScreens.payment(visitCost, stepData));
            }
            if (askForImages && !p.containsKey("images_step")) {
                return envelope(true, BackendScreens.consultImages(), BackendVisitScreens.consultPhotoModal());
            }
            List<Image> attached = new ArrayList<>();
            if (p.containsKey("attached_images")) {
                return envelope(false).put("errors", arr("Attach an image, or go on without one."));
            }
            for (int i = 0; p.containsKey("attached_images." + i + ".uuid"); i++) {
                for (Image img : m.images) {
                    if (img.uuid.equals(p.get("attached_images." + i + ".uuid"))) {
                        attached.add(img);
                    }
                }
            }
            Provider chosen = null;
            for (Provider pr : providers) {
                chosen = p.getOrDefault("selectedData.provider_id", "").equals("" + pr.id) ? pr : chosen;
            }
            if (chosen != null && p.containsKey("profile")) {
                return envelope(true, BackendScreens.providerProfile(chosen));
            }
            if (!providers.isEmpty() && chosen == null) {
                // Filters the member chose: "Y" for offers video visits.
                boolean videoOnly = "Y".equals(p.get("selected_filters.accepts_video"));
                List<Provider> offered = new ArrayList<>();
                for (Provider pr : providers) {
                    if (!videoOnly || pr.acceptsVideo) {
                        offered.add(pr);
                    }
                }
                // Providers with profiles are listed with them.
                return envelope(true, providers.get(0).location != null ? BackendScreens.providerProfileList(offered)
                        : BackendScreens.providerList(offered), BackendScreens.providerFilters());
            }
            JSONObject beforeRequest = stepsBeforeRequest(m, p, mode, chosen, paid);
            if (beforeRequest != null) {
                return beforeRequest;
            }
            Consult c = addConsult(m, reason, "Requested", mode.equals("SCH") ? p.getOrDefault("request_dt", tomorrowMorning()) : null);
            c.mode = mode;
            c.payment = paid;
            keepVisitSteps(c, p);
            c.providerName = chosen == null ? "" : chosen.name;
            c.specialty = p.getOrDefault("specialty", c.specialty);
            c.images.addAll(attached);
            // Treatment rows of a skin visit: "treatments.<n>.treatment_name" etc.
            for (int i = 0; p.containsKey("treatments." + i + ".treatment_name"); i++) {
                c.treatments.add(p.get("treatments." + i + ".treatment_name") + ", " + p.getOrDefault("treatments." + i + ".treatment_how_often", ""));
            }
            // Reminders by email are for scheduled visits.
            String email = p.getOrDefault("email", "").trim();
            c.notificationEmail = mode.equals("SCH") && !email.isEmpty() ? email : null;
            addMessage(c, "Care team", "We received your request for visit #" + c.id + ": " + reason);
            return envelope(true, BackendScreens.consultSuccess(c));
        }
        if (step.equals("derm")) {
            return envelope(true, BackendScreens.dermIntake(tomorrowMorning()),
                    BackendScreens.searchModal("SearchTreatmentModal", "SearchTreatmentViewController", "Search treatments", "AddTreatment"),
                    BackendScreens.addTreatment());
        }
        if (step.equals("pharmacy")) {
            // A pharmacy entered by hand (ManualPharmacyViewController), or one found by the search.
            if (p.containsKey("manual_pharmacy.pharmacy_nm")) {
                String error = pharmacyEntryError(p, BackendMedicalScreens.MANUAL_PHARMACY_KEYS);
                if (error != null) {
                    return envelope(false).put("errors", arr(error));
                }
                m.pharmacy = addEnteredPharmacy(p, BackendMedicalScreens.MANUAL_PHARMACY_KEYS);
            } else {
                m.pharmacy = chosenPharmacy(p);
            }
            if (!m.pharmacies.contains(m.pharmacy)) {
                m.pharmacies.add(m.pharmacy);
            }
            // The search is a modal over the visit request: closing it leaves the member on the visit, refreshed.
            return envelope(false, BackendScreens.consultRequest(m, tomorrowMorning()), BackendScreens.pharmacySearch(m))
                    .put("actions", arr(action("pop_flow", "", null)));
        }
        if (step.equals("state")) {
            if (!serviceStates.contains(p.getOrDefault("state", ""))) {
                throw new HttpError(422, "Visits are not offered in this state.");
            }
            m.state = p.get("state");
            // Second step of the intake: a progress other than 0 keeps the state in the requests that follow.
            return envelope(true, BackendScreens.consultRequest(m, tomorrowMorning()).put("progress", 50),
                    BackendScreens.pharmacySearch(m), BackendScreens.pharmacyResults(BackendScreens.choosePharmacy()),
                    BackendMedicalScreens.pharmacyAddManually(), BackendMedicalScreens.mapScreen());
        } else if (!serviceStates.isEmpty()) {
            return envelope(true, BackendScreens.consultState(serviceStates));
        }
        return envelope(true, BackendScreens.consultRequest(m, tomorrowMorning()), BackendScreens.pharmacySearch(m),
                BackendScreens.pharmacyResults(BackendScreens.choosePharmacy()), BackendMedicalScreens.pharmacyAddManually(),
                BackendMedicalScreens.mapScreen());
    }

    /** The PayPal page is PayPal's own; it sends the payer back to paypal/payments/success or cancel. */
    private JSONObject paypalPayment(Member m, Map<String, String> p) throws Exception {
        String amount = required(p, "payment.amount");
        if (!amount.equals(visitCost)) {
            throw new HttpError(422, "The amount does not match the price of the visit.");
        }
        Payment pay = new Payment("EC-" + UUID.randomUUID(), m, amount);
        payments.put(pay.token, pay);
        return obj("request_url", baseUrl() + "/paypal/checkout?token=" + pay.token, "token", pay.token);
    }

    private JSONObject paypalDone(Member m, Map<String, String> p, String status) throws Exception {
        Payment pay = payments.get(required(p, "token"));
        if (pay == null || pay.member != m || !pay.status.equals("Created")) {
            throw new HttpError(422, "This payment can't be completed.");
        }
        pay.status = status;
        pay.payerId = status.equals("Paid") ? required(p, "PayerID") : null;
        return obj("success", status.equals("Paid"));
    }

    public synchronized Payment payment(String token) {
        return payments.get(token);
    }

    private JSONObject videoRoom(Member m, Map<String, String> p) throws Exception {
        String id = p.getOrDefault("consult_id", "");
        String oneClick = p.getOrDefault("one_click_token", "");
        Consult c = null;
        if (id.equals("-2")) {
            c = addConsult(m, "Demo visit", "Requested", null);
            c.mode = "OND";
        } else if (!oneClick.isEmpty()) {
            for (Consult each : consults(m)) {
                c = each.oneClickToken.equals(oneClick) ? each : c;
            }
            if (c == null) {
                throw new HttpError(422, "This video link is not valid.");
            }
        } else if (!id.isEmpty()) {
            c = ownConsult(m, id);
        } else {
            for (Consult each : consults(m)) {
                c = c == null && each.isUpcoming() ? each : c;
            }
            if (c == null) {
                throw new HttpError(422, "You have no upcoming visit.");
            }
        }
        if (!c.isUpcoming()) {
            throw new HttpError(422, "This visit has ended.");
        }
        return envelope(true, BackendScreens.videoRoom(c, videoAuth(c)), BackendVisitScreens.helpModal(c, displayPhone, displayEmail));
    }

    /** A one-page PDF that lists the visit. */
    private byte[] visitSummary(Member m, Map<String, String> p) throws Exception {
        Consult c = ownConsult(m, required(p, "consult_id"));
        String text = ("Visit #" + c.id + ": " + c.reason + ", " + m.fullName() + ", " + c.scheduledDt + ", " + c.status)
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private JSONObject campaignsJson() throws JSONException {
        JSONArray list = arr();
        for (Campaign c : campaigns.values()) {
            JSONArray notifications = arr();
            for (CampaignNotification n : c.notifications) {
                notifications.put(obj("name", n.name, "title", n.title, "message", n.message, "type", "enter", "delay", 0,
                        "week_limit", 0, "minimum_repeat_delay", 0, "action", action("url", n.url, null)));
            }
            list.put(obj("name", c.name, "updated_date", c.updatedDate, "radius", c.radius, "notifications", notifications));
        }
        return obj("campaigns", list);
    }

    private JSONObject geofencesJson(Map<String, String> p) throws Exception {
        Campaign c = campaigns.get(required(p, "campaign"));
        if (c == null) {
            throw new HttpError(404, "Unknown campaign.");
        }
        JSONArray list = arr();
        for (Place g : c.geofences) {
            list.put(obj("t", g.name, "l", g.latitude, "n", g.longitude, "r", g.radius));
        }
        return obj("geofences", list);
    }

    /** The video room of the visit whose one-click token a push or a link carried. */
    private JSONObject oneClickVideo(Member m, Map<String, String> p) throws Exception {
        Map<String, String> room = new HashMap<>();
        room.put("one_click_token", required(p, "token"));
        return videoRoom(m, room);
    }

    private JSONObject consultStatus(Member m, Map<String, String> p) throws Exception {
        Consult c = ownConsult(m, required(p, "consultation_id"));
        return obj("consult_status", c.status, "status_text", BackendScreens.statusText(c),
                "message_text", BackendScreens.messageText(c), "consultation_id", c.id, "member_id", m.memberId);
    }

    private JSONObject videoLog(Member m, Map<String, String> p) throws Exception {
        String code = required(p, "log_status_cd");
        JSONObject claims = tokens.verify(required(p, "jwt"));
        if (claims == null || !claims.optString("purpose").equals("video")) {
            throw new HttpError(401, "Invalid video token.");
        }
        ownConsult(m, claims.optString("consult_id")).videoLog.add(code);
        return obj("logged", true);
    }

    private JSONArray consultsJson(Member m) throws JSONException {
        JSONArray list = arr();
        for (Consult c : consults(m)) {
            list.put(obj("consultation_id", c.id, "member_id", m.memberId, "reason", c.reason, "consult_status", c.status,
                    "mode", c.mode, "scheduled_dt", c.scheduledDt, "provider_name", c.providerName));
        }
        return list;
    }

    private JSONArray messagesJson(Member m) throws JSONException {
        JSONArray list = arr();
        for (Message msg : messages) {
            if (msg.consult.member == m) {
                list.put(obj("message_id", msg.id, "consultation_id", msg.consult.id, "sender_name", msg.sender,
                        "body", msg.body, "updated_at", msg.updatedAt, "read", msg.read));
            }
        }
        return list;
    }

    // ---- message center

    private JSONObject messageCenter(Member m) throws JSONException {
        List<Consult> threads = new ArrayList<>();
        List<List<Message>> threadMessages = new ArrayList<>();
        // Newest thread first: the consult of the latest message leads.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Consult c = messages.get(i).consult;
            if (c.member == m && !threads.contains(c)) {
                threads.add(c);
                threadMessages.add(messages(c));
            }
        }
        return envelope(true, BackendScreens.messageCenter(threads, threadMessages));
    }

    private JSONObject threadDetails(Member m, Map<String, String> p) throws Exception {
        String id = p.getOrDefault("consult_id", p.getOrDefault("consultation_id", p.getOrDefault("selectedData.consult_id", p.getOrDefault("selectedData.consultation_id", ""))));
        if (id.isEmpty()) {
            throw new HttpError(422, "consult_id is required.");
        }
        Consult c = ownConsult(m, id);
        boolean reply = p.containsKey("reply");
        if (reply) {
            String body = p.getOrDefault("reply_body", "").trim();
            if (body.isEmpty()) {
                return envelope(false).put("errors", arr("Please write a message."));
            }
            addMessage(c, m.fullName(), body);
        }
        List<Message> thread = messages(c);
        for (Message msg : thread) {
            msg.read = true;
        }
        // After a reply the answer only refreshes the thread on the stack.
        return envelope(!reply, BackendScreens.messageThread(c, thread), BackendScreens.messageReply(c));
    }

    // ---- account and medical info

    private JSONObject accountSettings(Member m, Map<String, String> p) throws Exception {
        if (p.containsKey("remove_pharmacy")) {
            // The detail screen's action carries its screen data: the pharmacy as selectedData.
            Pharmacy saved = null;
            for (Pharmacy each : m.pharmacies) {
                saved = p.getOrDefault("selectedData.pharmacy_id", "").equals("" + each.id) ? each : saved;
            }
            if (saved == null) {
                throw new HttpError(404, "Pharmacy not found.");
            }
            m.pharmacies.remove(saved);
            m.pharmacy = m.pharmacy == saved ? null : m.pharmacy;
            return envelope(false);
        }
        if (p.containsKey("add_pharmacy")) {
            // One entered by hand (NewPharmacyViewController), or a row of the search's results.
            Pharmacy added;
            if (p.containsKey("pharmacy_nm")) {
                String error = pharmacyEntryError(p, BackendScreens.NEW_PHARMACY_KEYS);
                if (error != null) {
                    return envelope(false).put("errors", arr(error));
                }
                added = addEnteredPharmacy(p, BackendScreens.NEW_PHARMACY_KEYS);
            } else {
                added = chosenPharmacy(p);
            }
            if (!m.pharmacies.contains(added)) {
                m.pharmacies.add(added);
            }
            // The saved list reloads from this answer.
            return envelope(false).put("pharmacies", BackendScreens.savedPharmacies(m));
        }
        if (!p.containsKey("save_profile")) {
            return withSignInScreens(envelope(true, BackendScreens.settings(m), BackendScreens.profile(m), BackendScreens.helpCenter(displayEmail),
                    BackendScreens.pharmacyList(m), BackendScreens.pharmacyDetail(), BackendScreens.pharmacyAddSearch(),
                    BackendScreens.pharmacyNewManual(),
                    BackendScreens.pharmacyResults(action("url", "screens/account_settings?add_pharmacy=1", null)),
                    BackendSettingsScreens.billing(m), BackendSettingsScreens.invoices(billedConsults(m)),
                    BackendSettingsScreens.security(), BackendSettingsScreens.contactPreferences(m),
                    BackendSettingsScreens.emergencyContact(m), BackendSettingsScreens.authorizedConsenters(m),
                    BackendSettingsScreens.authorizedConsenterNew(), BackendSettingsScreens.authorizedConsenterEdit(),
                    BackendSettingsScreens.locationNotifications(), BackendSettingsScreens.pinSettings(),
                    BackendSettingsScreens.settingsPinScreen()));
        }
        String first = required(p, "first_nm");
        String last = required(p, "last_nm");
        String email = p.getOrDefault("email", "").trim();
        String error = emailError(email);
        if (error != null) {
            return envelope(false).put("errors", arr(error));
        }
        String phone = phoneDigits(p, "phone_faxes.0.");
        String mobile = phoneDigits(p, "phone_faxes.1.");
        if (phone.length() != 10 || !mobile.isEmpty() && mobile.length() != 10) {
            return envelope(false).put("errors", arr("Enter a 10-digit phone number."));
        }
        m.firstName = first;
        m.lastName = last;
        m.email = email;
        m.phone = phone;
        m.mobilePhone = mobile.isEmpty() ? null : mobile;
        m.hearingImpaired = "Y".equals(p.get("hearing_impaired"));
        return envelope(false, BackendScreens.settings(m), BackendScreens.profile(m))
                .put("actions", arr(action("pop_screen", "", null))).put("member", memberJson(m));
    }

    /** The phone the screens send as prefix + "area_code" and prefix + "phone_number", as digits; "" for none. */
    private static String phoneDigits(Map<String, String> p, String prefix) {
        return (p.getOrDefault(prefix + "area_code", "") + p.getOrDefault(prefix + "phone_number", "")).replaceAll("\\D", "");
    }

    /** Visits the member is billed for: the ones held and the ones paid for. */
    private List<Consult> billedConsults(Member m) {
        List<Consult> billed = new ArrayList<>();
        for (Consult c : consults(m)) {
            if (c.status.equals("Completed") || c.payment != null && c.payment.status.equals("Paid")) {
                billed.add(c);
            }
        }
        return billed;
    }

    /** A new card on file: its number, expiry and zip code are checked, and only its last four digits kept. */
    private JSONObject billing(Member m, Map<String, String> p) throws Exception {
        String masked = maskedCard(required(p, "masked_card_number"), p.getOrDefault("exp_month", ""), p.getOrDefault("exp_year", ""));
        String zip = required(p, "zip");
        if (!zip.matches("\\d{5}(-\\d{4})?")) {
            throw new HttpError(422, "Enter a 5-digit zip code.");
        }
        m.card = new BackendModel.Card(masked, String.format(Locale.US, "%02d", Integer.parseInt(p.get("exp_month").trim())),
                p.get("exp_year").trim(), required(p, "first_nm"), required(p, "last_nm"), required(p, "address1"),
                p.getOrDefault("address2", "").trim(), required(p, "city"), required(p, "state"), zip);
        return envelope(false, BackendSettingsScreens.billing(m));
    }

    /**
     * A card's number, expiry month and 4-digit year, checked (check digit, a real month, not past);
     * answers the number masked to its last four digits.
     */
    private static String maskedCard(String numberText, String monthText, String yearText) throws HttpError {
        String number = numberText.replaceAll("\\D", "");
        if (!luhnValid(number)) {
            throw new HttpError(422, "This card number is not valid.");
        }
        if (!monthText.trim().matches("0?[1-9]|1[0-2]") || !yearText.trim().matches("\\d{4}")) {
            throw new HttpError(422, "Enter the card's expiry month and year (4 digits).");
        }
        if (YearMonth.of(Integer.parseInt(yearText.trim()), Integer.parseInt(monthText.trim())).isBefore(YearMonth.now(ZoneOffset.UTC))) {
            throw new HttpError(422, "This card has expired.");
        }
        return "XXXX" + number.substring(number.length() - 4);
    }

    /** The check digit of a card number: from the right, every second digit doubled (less 9 above 9), the sum a multiple of 10. */
    private static boolean luhnValid(String number) {
        if (number.length() < 12 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    /** A new password, given the current one; or, without old_password, the answer to the security question. */
    private JSONObject security(Member m, Map<String, String> p) throws Exception {
        if (!p.containsKey("old_password")) {
            m.securityAnswer = required(p, "verification_response");
            return envelope(false, BackendSettingsScreens.security());
        }
        if (m.password == null || !m.password.equals(p.get("old_password"))) {
            throw new HttpError(422, "Your current password is not correct.");
        }
        String password = p.getOrDefault("password", "");
        if (password.length() < 8) {
            throw new HttpError(422, "Your new password must have at least 8 characters.");
        }
        if (!password.equals(p.get("password_confirmation"))) {
            throw new HttpError(422, "Password Confirmation does not match Password");
        }
        m.password = password;
        return envelope(false, BackendSettingsScreens.security());
    }

    private JSONObject contactPreferences(Member m, Map<String, String> p) throws Exception {
        m.emailReminders = "Y".equals(required(p, "email_reminders"));
        m.textReminders = "Y".equals(required(p, "text_reminders"));
        return envelope(false, BackendSettingsScreens.contactPreferences(m));
    }

    private JSONObject emergencyContact(Member m, Map<String, String> p) throws Exception {
        BackendModel.EmergencyContact contact = new BackendModel.EmergencyContact();
        contact.firstName = required(p, "first_nm");
        contact.lastName = required(p, "last_nm");
        contact.relationship = required(p, "relationship");
        contact.phone = phoneDigits(p, "");
        if (contact.phone.length() != 10) {
            throw new HttpError(422, "Enter a 10-digit phone number.");
        }
        m.emergencyContact = contact;
        return envelope(false, BackendSettingsScreens.emergencyContact(m));
    }

    /** Adds a consenter, or with non_member_id changes or (with remove) removes one of the member's. */
    private JSONObject authorizedConsenters(Member m, Map<String, String> p) throws Exception {
        String id = p.getOrDefault("non_member_id", "");
        BackendModel.Consenter consenter = null;
        for (BackendModel.Consenter each : m.consenters) {
            consenter = id.equals("" + each.id) ? each : consenter;
        }
        if ((!id.isEmpty() || p.containsKey("remove")) && consenter == null) {
            throw new HttpError(404, "Authorized consenter not found.");
        }
        if (p.containsKey("remove")) {
            m.consenters.remove(consenter);
            return envelope(false, BackendSettingsScreens.authorizedConsenters(m));
        }
        String first = required(p, "first_nm");
        String last = required(p, "last_nm");
        String phone = phoneDigits(p, "");
        if (phone.length() != 10) {
            throw new HttpError(422, "Enter a 10-digit phone number.");
        }
        if (consenter == null) {
            consenter = new BackendModel.Consenter(++lastId);
            m.consenters.add(consenter);
        }
        consenter.firstName = first;
        consenter.lastName = last;
        consenter.phone = phone;
        return envelope(false, BackendSettingsScreens.authorizedConsenters(m));
    }

    private JSONObject medicalInfo(Member m, Map<String, String> p) throws Exception {
        if (p.containsKey("doctor")) {
            return doctor(m, p);
        }
        boolean save = p.containsKey("save");
        if (save) {
            saveMedicalHistory(m, p);
        }
        // After a save MedicalHistoryViewController pops itself; the answer only refreshes the stack.
        return envelope(!save, BackendScreens.medicalHistory(m), BackendScreens.doctorsList(m),
                BackendScreens.searchModal("SearchMedicationModal", "SearchMedicationViewController", "Search medications", "AddMedication"),
                BackendScreens.addMedication(),
                BackendScreens.searchModal("SearchAllergyModal", "SearchAllergyViewController", "Search drug allergies", "AddAllergyDrug"),
                BackendScreens.addAllergy(), BackendScreens.addDrugAllergy(), BackendMedicalScreens.doctorDetail(),
                BackendMedicalScreens.doctorEdit(), BackendMedicalScreens.doctorNew(),
                BackendMedicalScreens.doctorsListEHR(visitDoctors(m)));
    }

    /**
     * What the doctor screens send, by their "doctor" key: "new", "edit" and "remove" (the doctor
     * by its member_provider_relation_id), or "visit" with the chosen row of the doctors of the
     * member's visits (its provider.provider_id). The answer carries the member's doctors, which
     * the list reloads with; a doctor of a visit closes the modal it was chosen in.
     */
    private JSONObject doctor(Member m, Map<String, String> p) throws Exception {
        String change = p.get("doctor");
        Doctor d = null;
        List<Doctor> candidates = change.equals("visit") ? visitDoctors(m) : m.doctors;
        String id = change.equals("visit") ? p.get("provider.provider_id") : p.get("member_provider_relation_id");
        for (Doctor each : candidates) {
            d = ("" + each.id).equals(id) ? each : d;
        }
        if (d == null && !change.equals("new")) {
            throw new HttpError(404, "Doctor not found.");
        }
        if (change.equals("visit")) {
            addDoctor(m, d.firstName, d.lastName, d.specialty, "");
            return envelope(false, BackendScreens.doctorsList(m)).put("doctors", BackendMedicalScreens.doctors(m.doctors))
                    .put("actions", arr(action("pop_flow", "", null)));
        }
        if (change.equals("remove")) {
            m.doctors.remove(d);
            return envelope(false).put("doctors", BackendMedicalScreens.doctors(m.doctors));
        }
        String phone = phoneDigits(p, "phone_faxes.0.");
        String fax = phoneDigits(p, "phone_faxes.1.");
        String specialty = p.getOrDefault("provider_specialties.0.provider_taxonomy_cd", "");
        if (!Arrays.asList(BackendMedicalScreens.SPECIALTIES).contains(specialty)) {
            throw new HttpError(422, "Please choose a specialty.");
        }
        if (phone.length() != 10 || !(fax.isEmpty() || fax.length() == 10)) {
            throw new HttpError(422, "Enter a 10-digit phone number.");
        }
        String first = required(p, "first_nm");
        String last = required(p, "last_nm");
        d = d == null ? addDoctor(m, first, last, specialty, phone) : d;
        d.firstName = first;
        d.lastName = last;
        d.specialty = specialty;
        d.phone = phone;
        d.fax = fax;
        boolean primary = "Y".equals(p.get("pcp_flg"));
        for (Doctor each : m.doctors) {
            each.primary = primary ? each == d : each.primary && each != d;
        }
        return envelope(false, BackendScreens.doctorsList(m)).put("doctors", BackendMedicalScreens.doctors(m.doctors));
    }

    /**
     * The providers of the member's visits who are not among the member's doctors, as doctors
     * whose id is the provider's.
     */
    private List<Doctor> visitDoctors(Member m) {
        List<Doctor> found = new ArrayList<>();
        for (Consult c : consults(m)) {
            for (Provider pr : providers) {
                boolean known = found.stream().anyMatch(d -> d.id == pr.id)
                        || m.doctors.stream().anyMatch(d -> (d.firstName + " " + d.lastName).equals(pr.name));
                if (pr.name.equals(c.providerName) && !known) {
                    Doctor d = new Doctor(pr.id);
                    int space = pr.name.lastIndexOf(' ');
                    d.firstName = pr.name.substring(0, Math.max(space, 0));
                    d.lastName = pr.name.substring(space + 1);
                    d.specialty = pr.specialty;
                    d.phone = "";
                    found.add(d);
                }
            }
        }
        return found;
    }

    /**
     * Applies the rows MedicalHistoryViewController posts: "<prefix>.<n>.drug_nm" etc. for added
     * medications, "<prefix>.<n>.reactant" etc. for added allergies, and the Y/N flags of the rows
     * the screen listed ("medical_history.medications.<i>.actively_taking_flg"). The prefix comes
     * from the rows listed, so without any it is empty (".0.drug_nm"), and a first medication and
     * a first allergy share their row key.
     */
    private static void saveMedicalHistory(Member m, Map<String, String> p) {
        Map<String, Map<String, String>> rows = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher k = ROW_KEY.matcher(e.getKey());
            if (k.matches()) {
                rows.computeIfAbsent(k.group(1), x -> new HashMap<>()).put(k.group(2), e.getValue());
            }
        }
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            Map<String, String> r = row.getValue();
            int index = Integer.parseInt(row.getKey().substring(row.getKey().lastIndexOf('.') + 1));
            if (r.containsKey("drug_nm")) {
                Medication med = null;
                for (Medication each : m.medications) {
                    med = each.name.equalsIgnoreCase(r.get("drug_nm")) ? each : med;
                }
                if (med == null) {
                    med = new Medication();
                    m.medications.add(med);
                }
                med.name = r.get("drug_nm");
                med.code = r.get("drug_ndc_code");
                med.dosage = r.getOrDefault("drug_quantity", "") + ", " + r.getOrDefault("drug_frequency", "");
                med.active = !isNo(r.get("actively_taking_flg"));
            }
            if (r.containsKey("reactant")) {
                Allergy a = null;
                for (Allergy each : m.allergies) {
                    a = each.reactant.equalsIgnoreCase(r.get("reactant")) ? each : a;
                }
                if (a == null) {
                    a = new Allergy();
                    m.allergies.add(a);
                }
                a.reactant = r.get("reactant");
                a.reaction = r.get("reaction");
                a.type = r.getOrDefault("allergy_type", "Food");
                a.code = r.get("allergy_cd");
                a.active = !isNo(r.get("current_allergy_flg"));
            }
            if (r.containsKey("drug_nm") || r.containsKey("reactant")) {
                continue;
            }
            if (row.getKey().startsWith("medical_history.medications.") && index < m.medications.size()
                    && r.containsKey("actively_taking_flg")) {
                m.medications.get(index).active = !isNo(r.get("actively_taking_flg"));
            } else if (row.getKey().startsWith("medical_history.allergies.") && index < m.allergies.size()
                    && r.containsKey("current_allergy_flg")) {
                m.allergies.get(index).active = !isNo(r.get("current_allergy_flg"));
            }
        }
    }

    private static JSONObject catalogSearch(List<CatalogEntry> catalog, String key, Map<String, String> p) throws JSONException {
        String term = p.getOrDefault("term", "").trim().toLowerCase(Locale.US);
        if (term.isEmpty()) {
            return obj("error_code", 2, "message", "Type a name to search.");
        }
        JSONArray results = arr();
        for (CatalogEntry entry : catalog) {
            if (entry.name.toLowerCase(Locale.US).contains(term)) {
                results.put(obj("name", entry.name, "id", entry.code, "code", entry.code));
            }
        }
        return obj("error_code", -1, key, results);
    }

    // ---- pharmacies

    /** What is missing or wrong in a pharmacy entered by hand under the given keys (BackendScreens.NEW_PHARMACY_KEYS' order), or null. */
    private static String pharmacyEntryError(Map<String, String> p, String[] keys) {
        String[] parts = {"name", "address", "city", "state", "zip code"};
        for (int i = 0; i < parts.length; i++) {
            if (p.getOrDefault(keys[i], "").trim().isEmpty()) {
                return "Please fill in the pharmacy's " + parts[i] + ".";
            }
        }
        return p.getOrDefault(keys[5], "").replaceAll("\\D", "").length() == 10 ? null : "Enter a 10-digit phone number.";
    }

    private Pharmacy addEnteredPharmacy(Map<String, String> p, String[] keys) {
        return addPharmacy(p.get(keys[0]).trim(), p.get(keys[1]).trim(), p.get(keys[2]).trim(), p.get(keys[3]).trim(),
                p.get(keys[4]).trim(), p.get(keys[5]).replaceAll("\\D", ""), 0, 0);
    }

    /** The pharmacy of a chosen row of the search, by pharmacy_id or ncpdp_id as PharmacySearchViewController sends them. */
    private Pharmacy chosenPharmacy(Map<String, String> p) throws HttpError {
        String id = p.getOrDefault("pharmacy_id", "");
        String ncpdp = p.getOrDefault("ncpdp_id", "");
        for (Pharmacy ph : pharmacies) {
            if (id.equals("" + ph.id) || ncpdp.equals(ph.ncpdpId)) {
                return ph;
            }
        }
        throw new HttpError(422, "Please choose a pharmacy.");
    }

    /**
     * PharmacySearch.Address is "city,state" or "state"; a latitude/longitude pair limits by SearchRadius miles.
     * A zip code search is not held to the state: a zip code near a border finds pharmacies across it.
     */
    private JSONObject pharmacySearch(Map<String, String> p) throws Exception {
        if (p.keySet().stream().noneMatch(k -> k.startsWith("PharmacySearch."))) {
            throw new HttpError(422, "PharmacySearch is required.");
        }
        String address = p.getOrDefault("PharmacySearch.Address", "");
        String zip = p.getOrDefault("PharmacySearch.Address|ZipCode", "");
        String lat = p.getOrDefault("PharmacySearch.Address|Latitude", "");
        String lon = p.getOrDefault("PharmacySearch.Address|Longitude", "");
        double radius = Double.parseDouble(p.getOrDefault("PharmacySearch.SearchRadius", "5"));
        int limit = Integer.parseInt(p.getOrDefault("PharmacySearch.Results", "100"));
        int comma = address.indexOf(',');
        String city = comma < 0 ? "" : address.substring(0, comma).trim();
        String state = address.substring(comma + 1).trim();

        List<Object[]> found = new ArrayList<>();
        for (Pharmacy ph : pharmacies) {
            double miles = -1;
            if (!lat.isEmpty() && !lon.isEmpty()) {
                miles = miles(Double.parseDouble(lat), Double.parseDouble(lon), ph.latitude, ph.longitude);
            }
            if ((city.isEmpty() || ph.city.equalsIgnoreCase(city)) && (state.isEmpty() || !zip.isEmpty() || ph.state.equalsIgnoreCase(state))
                    && (zip.isEmpty() || ph.zip.startsWith(zip.substring(0, Math.min(5, zip.length()))))
                    && miles <= radius) {
                found.add(new Object[] {ph, miles});
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        JSONArray list = arr();
        for (Object[] hit : found.subList(0, Math.min(limit, found.size()))) {
            Pharmacy ph = (Pharmacy) hit[0];
            double miles = (Double) hit[1];
            list.put(obj("id", "" + ph.id, "ids|NCPDPID", ph.ncpdpId, "StoreName", ph.name,
                    "Address|AddressLine1", ph.address1, "Address|AddressLine2", "", "Address|City", ph.city,
                    "Address|State", ph.state, "Address|ZipCode", ph.zip,
                    "Address|Latitude", "" + ph.latitude, "Address|Longitude", "" + ph.longitude,
                    "PrimaryPhone", ph.phone, "distance", miles < 0 ? "" : String.format(Locale.US, "%.1f", miles),
                    "isBranded", "", "twenty_four_hour_flg", ph.open24h ? "Y" : "N"));
        }
        return obj("Pharmacies", list);
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    // ---- images

    /**
     * One multipart part as GardafenAPI.makeMultiPartApiCall sends it: Content-Disposition
     * "form-data; name=<title>; filename=<file>[ member_id=<id>]". With ?reply=screens the answer
     * carries screens[0].data (ImageUploadInfoViewController), otherwise data.uuid (photo pickers).
     */
    private Object photoUpload(Member m, Map<String, String> p, Headers headers, byte[] body) throws Exception {
        String type = headers.getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new HttpError(422, "A multipart photo is required.");
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        int start = raw.indexOf(boundary);
        int dataStart = raw.indexOf("\r\n\r\n", start);
        int dataEnd = raw.indexOf("\r\n" + boundary, dataStart);
        if (start < 0 || dataStart < 0 || dataEnd <= dataStart + 4) {
            throw new HttpError(422, "A multipart photo is required.");
        }
        String partHeaders = raw.substring(start, dataStart);
        Matcher name = Pattern.compile("name=([^;\\r\\n]*)").matcher(partHeaders);
        Matcher file = Pattern.compile("filename=(\\S+)").matcher(partHeaders);
        Matcher partType = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(partHeaders);
        Image img = new Image(++lastId, UUID.randomUUID().toString(), name.find() ? name.group(1).trim() : "",
                file.find() ? file.group(1) : "photo.jpg", partType.find() ? partType.group(1) : "image/jpeg",
                Arrays.copyOfRange(body, dataStart + 4, dataEnd), iso(System.currentTimeMillis()));
        m.images.add(img);
        JSONObject data = obj("uuid", img.uuid, "member_attachment_id", img.id, "member_id", m.memberId,
                "description", img.title, "created_at", img.createdAt);
        // The member's images with the new one, which the images list shows again (ImagesListViewController).
        data.put("images", BackendScreens.imagesList(m).getJSONObject("data").getJSONArray("images"));
        if ("screens".equals(p.get("reply"))) {
            return envelope(true, BackendScreens.imageUploadComplete().put("data", data));
        }
        return obj("data", data);
    }

    private Image image(Member m, Map<String, String> p) throws HttpError {
        String id = required(p, "member_attachment_id");
        for (Image img : m.images) {
            if (id.equals("" + img.id)) {
                return img;
            }
        }
        throw new HttpError(404, "Image not found.");
    }

    // ---- visit steps: medical history, behavioral health, time, card, confirmation, case details

    /** How far ahead a scheduled visit's time must be. */
    private static final int SCHEDULE_LEAD_SECONDS = 3600;

    /** The visit request's side steps ("history", "bh", "bh_schedule", "case"); null for the others. */
    private JSONObject visitStep(Member m, Map<String, String> p, String step) throws Exception {
        switch (step) {
            case "history":
                if (!p.containsKey("save")) {
                    return envelope(true, BackendVisitScreens.consultMedicalHistory(m));
                }
                saveMedicalHistory(m, p);
                // The step closes itself; the answer refreshes the request form under it.
                return envelope(false, BackendScreens.consultRequest(m, tomorrowMorning()), BackendVisitScreens.consultMedicalHistory(m));
            case "bh":
                return envelope(true, BackendVisitScreens.bhIntake(m));
            case "bh_schedule":
                required(p, "reason");
                m.bhIntakeCompletedAt = iso(System.currentTimeMillis());
                return envelope(true, BackendVisitScreens.bhSchedule());
            case "case":
                return envelope(true, BackendVisitScreens.caseDetails(ownConsult(m, required(p, "consult_id"))));
            default:
                return null;
        }
    }

    /**
     * The steps between the provider choice and the visit: three different times and a way to
     * talk for a behavioral health visit; for a scheduled visit with a provider who offers times,
     * one of those times; and a confirmation once a time was chosen or a card given.
     */
    private JSONObject stepsBeforeRequest(Member m, Map<String, String> p, String mode, Provider chosen, Payment paid)
            throws JSONException {
        if (p.containsKey("requested_dates.0")) {
            Set<String> times = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                String time = p.getOrDefault("requested_dates." + i, "");
                if (!time.isEmpty()) {
                    times.add(time);
                }
            }
            if (times.size() != 3) {
                return envelope(false).put("errors", arr("Choose three different times."));
            }
            if (!Arrays.asList("Video", "Phone").contains(p.getOrDefault("method_of_delivery", ""))) {
                return envelope(false).put("errors", arr("Choose video or phone."));
            }
            return null;
        }
        List<String> offered = chosen == null || !mode.equals("SCH") ? new ArrayList<>() : offeredTimes(chosen);
        if (!offered.isEmpty() && !p.containsKey("request_date")) {
            return envelope(true, BackendVisitScreens.consultSchedule(chosen, offered, SCHEDULE_LEAD_SECONDS));
        }
        if (!offered.isEmpty() && !offered.contains(p.getOrDefault("request_dt", ""))) {
            return envelope(false).put("errors", arr(chosen.name + " is not free then. Choose one of the times offered."));
        }
        boolean byCard = paid != null && paid.maskedCard != null;
        if ((!offered.isEmpty() || byCard) && !p.containsKey("confirmed")) {
            return envelope(true, BackendVisitScreens.consultConfirmation(m, chosen, visitCost));
        }
        return null;
    }

    /**
     * The provider's free times that a scheduled visit can take: not booked by another visit,
     * at least SCHEDULE_LEAD_SECONDS ahead, and today or tomorrow (UTC), which the time picker shows.
     */
    private List<String> offeredTimes(Provider pr) {
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        String earliest = iso(now + SCHEDULE_LEAD_SECONDS * 1000L);
        String end = iso((now / day + 2) * day);
        List<String> offered = new ArrayList<>();
        for (String time : pr.freeTimes) {
            boolean booked = false;
            for (Consult c : consults.values()) {
                booked |= c.isUpcoming() && c.providerName.equals(pr.name) && time.equals(c.scheduledDt);
            }
            if (!booked && time.compareTo(earliest) >= 0 && time.compareTo(end) < 0) {
                offered.add(time);
            }
        }
        Collections.sort(offered);
        return offered;
    }

    /** What a request's steps add to the visit: a card payment, and a behavioral health visit's way and times. */
    private void keepVisitSteps(Consult c, Map<String, String> p) {
        if (c.payment != null) {
            payments.putIfAbsent(c.payment.token, c.payment);
        }
        for (int i = 0; p.containsKey("requested_dates." + i); i++) {
            c.requestedDates.add(p.get("requested_dates." + i));
        }
        if (!c.requestedDates.isEmpty()) {
            c.deliveryMethod = p.get("method_of_delivery");
            c.scheduledDt = c.requestedDates.get(0);
        }
    }

    /**
     * The card the request carries (CreditCardController's cc_info fields), checked; null when it
     * carries none. Only its last four digits are kept.
     */
    private Payment cardPayment(Member m, Map<String, String> p) throws HttpError {
        String number = p.getOrDefault("cc_info.masked_card_number", "");
        if (number.replaceAll("\\D", "").isEmpty()) {
            return null;
        }
        String masked = maskedCard(number, p.getOrDefault("cc_info.exp_month", ""), p.getOrDefault("cc_info.exp_year", ""));
        Payment pay = new Payment("CC-" + UUID.randomUUID(), m, visitCost);
        pay.status = "Paid";
        pay.maskedCard = masked;
        return pay;
    }
}
