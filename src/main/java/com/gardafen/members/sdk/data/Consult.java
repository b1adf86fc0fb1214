package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

/**
 * One consultation of the member as the consultation list shows it, built from its JSON by
 * ConsultationListViewController.getConsultFromJson.
 */
public final class Consult {

  public JSONObject rawData;

  public String specialtyName;

  public boolean hasExcuse;

  /** The diagnosis, followed by the excuse-note notice when there is one. */
  public SpannableStringBuilder diagnosis = new SpannableStringBuilder();

  public String patientName;

  public String doctorsName;

  public String doctorsSpecialty;

  public String formattedDate;

  /** One "- " line per prescription; empty when there are none. */
  public String rxPrescribed = "";
}
