package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * One of the member's doctors, built from its JSON by DoctorsListViewController.getDoctorFromJson.
 * Text members start empty so a doctor without a provider, phone or fax still displays; the two
 * phone ids stay null until a number is read.
 */
public final class Doctor {

  public JSONObject rawData;

  public String firstName = "";
  public String lastName = "";
  public String fullName = "";

  /** In the order received; the first one is the primary specialty. */
  public LinkedList<DoctorSpecialty> specialities = new LinkedList<>();

  /** -1 until a specialty is read. */
  public int primarySpecialityID = -1;

  /** The specialty names joined with spaces. */
  public String speciality = "";

  /** Specialty, phone numbers and the primary-care label, one per line. */
  public SpannableStringBuilder subLabel = new SpannableStringBuilder();

  public String formattedPhoneNumber = "";
  public String extensionPhoneNumber = "";
  public String phoneNumberID;

  public String formattedFaxNumber = "";
  public String extensionFaxNumber = "";
  public String faxNumberID;

  public int providerId;

  public int memberProviderRelationId;

  public boolean isPrimary;
}
