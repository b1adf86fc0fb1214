// Stand-in for the SDK's backend, which can't be had here: the in-memory records the local backend keeps.
package com.gardafen.members.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Records of the local backend. GardafenBackend creates them through its add... methods and keeps
 * them in memory; tests read and change their public fields.
 */
public final class BackendModel {

    private BackendModel() {
    }

    /** A member known by the partner's SSO token. */
    public static final class Member {
        public final String ssoToken;
        public final int personId;
        public final int memberId;
        public String firstName;
        public String lastName;
        public String userName;
        public String email;
        /** Ten digits, where the member can be reached for a visit; null asks for it at the next request. */
        public String phone;
        public boolean registered;
        public String employer;
        /** Where the member said they are when requesting a visit (a state code). */
        public String state;
        public Pharmacy pharmacy;
        public final List<Medication> medications = new ArrayList<>();
        public final List<Allergy> allergies = new ArrayList<>();
        public final List<Doctor> doctors = new ArrayList<>();
        public final List<Image> images = new ArrayList<>();
        public final List<String> pushTokens = new ArrayList<>();
        /** kinsa_data texts the member sent from the thermometer readings screen. */
        public final List<String> kinsaReadings = new ArrayList<>();
        /** Password of the member's account, for signing in with the username and checked as old_password
         *  when it is changed; null for none. */
        public String password;
        /** Code sent to the member (GardafenBackend.issueActivationCode); while set, registration first asks for it. */
        public String activationCode;
        /** The member accepted the Terms of Use when activating. */
        public boolean termsAccepted;
        /** Second phone of the profile (phone_faxes.1.), ten digits; null for none. */
        public String mobilePhone;
        public boolean hearingImpaired;
        /** The card on file, kept masked; null for none. */
        public Card card;
        /** Answer to the security question (verification_response). */
        public String securityAnswer;
        /** Contact preferences: visit reminders by email and by text message. */
        public boolean emailReminders = true;
        public boolean textReminders;
        public EmergencyContact emergencyContact;
        /** People the member allows to consent for them. */
        public final List<Consenter> consenters = new ArrayList<>();
        /** The member's saved pharmacies (the settings list); pharmacy is the one chosen for visits. */
        public final List<Pharmacy> pharmacies = new ArrayList<>();
        /** When the member last finished the behavioral health intake (UTC), or null. */
        public String bhIntakeCompletedAt;

        Member(String ssoToken, int personId, int memberId, String firstName, String lastName) {
            this.ssoToken = ssoToken;
            this.personId = personId;
            this.memberId = memberId;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String fullName() {
            return firstName + " " + lastName;
        }
    }

    /** A visit. status is one of Requested, Started, Completed, Cancelled, Locked. */
    public static final class Consult {
        public final long id;
        public final Member member;
        public String reason;
        public String status;
        /** "OND" (as soon as possible) or "SCH" (scheduled). */
        public String mode;
        /** UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'". */
        public String scheduledDt;
        public String providerName = "";
        public String specialty = "General Medical";
        public String diagnosis = "";
        public final List<String> prescriptions = new ArrayList<>();
        /** Photos attached to the request. */
        public final List<Image> images = new ArrayList<>();
        /** Treatments the member has tried, as "name, how often" (skin visits). */
        public final List<String> treatments = new ArrayList<>();
        /** Where visit notifications go (scheduled visits); null for none. */
        public String notificationEmail;
        public final String oneClickToken;
        /** log_status_cd values posted to video/log, in order. */
        public final List<String> videoLog = new ArrayList<>();
        /** The payment (PayPal or card) that paid for the visit, if it had a cost. */
        public Payment payment;
        /** When the member asked for the visit (UTC). */
        public final String requestedAt = BackendScreens.iso(System.currentTimeMillis());
        /** Behavioral health visits: "Video" or "Phone", and the three times the member offered (UTC). */
        public String deliveryMethod;
        public final List<String> requestedDates = new ArrayList<>();

        Consult(long id, Member member, String reason, String status, String mode, String scheduledDt, String oneClickToken) {
            this.id = id;
            this.member = member;
            this.reason = reason;
            this.status = status;
            this.mode = mode;
            this.scheduledDt = scheduledDt;
            this.oneClickToken = oneClickToken;
        }

        public boolean isUpcoming() {
            return status.equals("Requested") || status.equals("Started");
        }
    }

    /** A PayPal payment: "Created" by paypal/payments, then "Paid" (success) or "Cancelled"; a card payment is "Paid" with its visit. */
    public static final class Payment {
        public final String token;
        public final Member member;
        public final String amount;
        public String status = "Created";
        public String payerId;
        /** Card payments: the card as "XXXX" and its last four digits; the number itself is not kept. */
        public String maskedCard;

        Payment(String token, Member member, String amount) {
            this.token = token;
            this.member = member;
            this.amount = amount;
        }
    }

    /** A message in the thread of a visit. */
    public static final class Message {
        public final long id;
        public final Consult consult;
        public final String sender;
        public final String body;
        public final String updatedAt;
        public boolean read;

        Message(long id, Consult consult, String sender, String body, String updatedAt) {
            this.id = id;
            this.consult = consult;
            this.sender = sender;
            this.body = body;
            this.updatedAt = updatedAt;
        }
    }

    public static final class Medication {
        public String name;
        public String code;
        public String dosage;
        public boolean active = true;
    }

    public static final class Allergy {
        public String reactant;
        public String code;
        public String reaction;
        /** "Drug" or "Food". */
        public String type;
        public boolean active = true;
    }

    public static final class Doctor {
        public final long id;
        public String firstName;
        public String lastName;
        public String specialty;
        public String phone;
        /** Ten digits, or "" without a fax. */
        public String fax = "";
        /** The member's primary care doctor. */
        public boolean primary;

        Doctor(long id) {
            this.id = id;
        }
    }

    public static final class Pharmacy {
        public final long id;
        public final String ncpdpId;
        public String name;
        public String address1;
        public String city;
        public String state;
        public String zip;
        /** Ten digits, e.g. "2175550100". */
        public String phone;
        public double latitude;
        public double longitude;
        public boolean open24h;

        Pharmacy(long id, String ncpdpId) {
            this.id = id;
            this.ncpdpId = ncpdpId;
        }
    }

    /** A provider a member can choose for a visit. */
    public static final class Provider {
        public final long id;
        public final String name;
        public final String specialty;
        public final boolean acceptsVideo;
        /** Profile shown on the provider cell, e.g. "Springfield, IL" and "English, Spanish"; null without a profile. */
        public String location;
        public String languages;
        /** Times (UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'") at which the provider can take a scheduled visit. */
        public final List<String> freeTimes = new ArrayList<>();

        Provider(long id, String name, String specialty, boolean acceptsVideo) {
            this.id = id;
            this.name = name;
            this.specialty = specialty;
            this.acceptsVideo = acceptsVideo;
        }
    }

    /** An uploaded photo; id is the member_attachment_id. */
    public static final class Image {
        public final long id;
        public final String uuid;
        public final String title;
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;
        public final String createdAt;

        Image(long id, String uuid, String title, String fileName, String contentType, byte[] bytes, String createdAt) {
            this.id = id;
            this.uuid = uuid;
            this.title = title;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
            this.createdAt = createdAt;
        }
    }

    /** A location campaign: its notifications go out near its geofences (within radius miles of the member, when above 0). */
    public static final class Campaign {
        public final String name;
        public long updatedDate;
        public double radius;
        public final List<CampaignNotification> notifications = new ArrayList<>();
        public final List<Place> geofences = new ArrayList<>();

        Campaign(String name, long updatedDate, double radius) {
            this.name = name;
            this.updatedDate = updatedDate;
            this.radius = radius;
        }
    }

    /** A notification of a campaign; tapping it opens the screen at url. */
    public static final class CampaignNotification {
        public final String name;
        public final String title;
        public final String message;
        public final String url;

        public CampaignNotification(String name, String title, String message, String url) {
            this.name = name;
            this.title = title;
            this.message = message;
            this.url = url;
        }
    }

    /** A geofence: a circle of radius meters. */
    public static final class Place {
        public final String name;
        public final double latitude;
        public final double longitude;
        public final double radius;

        public Place(String name, double latitude, double longitude, double radius) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }

    /** An entry of a search catalog (drugs, allergens). */
    public static final class CatalogEntry {
        public final String name;
        public final String code;

        CatalogEntry(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    /** A card on file: only the last four digits of its number are kept, as "XXXX1111". */
    public static final class Card {
        public final String maskedNumber;
        /** "04" and "2030". */
        public final String expMonth;
        public final String expYear;
        public final String firstName;
        public final String lastName;
        public final String address1;
        public final String address2;
        public final String city;
        public final String state;
        public final String zip;

        Card(String maskedNumber, String expMonth, String expYear, String firstName, String lastName,
             String address1, String address2, String city, String state, String zip) {
            this.maskedNumber = maskedNumber;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.firstName = firstName;
            this.lastName = lastName;
            this.address1 = address1;
            this.address2 = address2;
            this.city = city;
            this.state = state;
            this.zip = zip;
        }
    }

    public static final class EmergencyContact {
        public String firstName;
        public String lastName;
        public String relationship;
        /** Ten digits. */
        public String phone;
    }

    /** An authorized consenter; id is the non_member_id the screens send back. */
    public static final class Consenter {
        public final long id;
        public String firstName;
        public String lastName;
        /** Ten digits. */
        public String phone;

        Consenter(long id) {
            this.id = id;
        }
    }
}
