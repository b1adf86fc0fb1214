package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/**
 * One entry of a provider's "provider_specialties".
 */
public final class DoctorSpecialty {

  private String specialtyName;

  private int providerSpecialtyId;

  /**
   * Missing keys give an empty name and id 0.
   */
  public DoctorSpecialty(JSONObject json) {
    this.specialtyName = json.optString("specialty_name");
    this.providerSpecialtyId = json.optInt("provider_specialty_id");
  }

  public String getSpecialtyName() {
    return specialtyName;
  }

  public int getProviderSpecialtyId() {
    return providerSpecialtyId;
  }
}
