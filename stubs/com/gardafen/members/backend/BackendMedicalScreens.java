// Stand-in for the SDK's backend, which can't be had here: builds the screen JSON of the member's doctors, of the maps and of a pharmacy entered by hand during a visit request.
package com.gardafen.members.backend;

import static com.gardafen.members.backend.BackendScreens.action;
import static com.gardafen.members.backend.BackendScreens.arr;
import static com.gardafen.members.backend.BackendScreens.button;
import static com.gardafen.members.backend.BackendScreens.field;
import static com.gardafen.members.backend.BackendScreens.obj;
import static com.gardafen.members.backend.BackendScreens.screen;

import com.gardafen.members.backend.BackendModel.Doctor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Screen JSON in the shape ScreenParser reads, as in BackendScreens. */
final class BackendMedicalScreens {

    /** The specialties a doctor's form offers. */
    static final String[] SPECIALTIES = {"Family Medicine", "Cardiology", "Dermatology", "Pediatrics"};

    private BackendMedicalScreens() {
    }

    // ---- doctors

    /** An entry of party_phone_faxes; number is ten digits. */
    private static JSONObject phoneFax(String type, String number, Object id) throws JSONException {
        return obj("phone_fax_type_cd", type, "area_code", number.substring(0, 3), "phone_number", number.substring(3),
                "extension", "", "party_phone_fax_id", id);
    }

    /** A doctor in the shape DoctorsListViewController.getDoctorFromJson reads; the doctor's id is its relation id. */
    static JSONObject doctor(Doctor d) throws JSONException {
        JSONArray phones = arr();
        if (!d.phone.isEmpty()) {
            phones.put(phoneFax("PHONEFAXTYPE_WORK", d.phone, d.id));
        }
        if (!d.fax.isEmpty()) {
            phones.put(phoneFax("PHONEFAXTYPE_WORKFAX", d.fax, null));
        }
        return obj("member_provider_relation_id", d.id, "pcp_flg", d.primary ? "Y" : "N", "provider", obj(
                "provider_id", d.id, "first_nm", d.firstName, "last_nm", d.lastName,
                "provider_specialties", arr(obj("specialty_name", d.specialty, "provider_specialty_id", 1)),
                "party_phone_faxes", phones));
    }

    static JSONArray doctors(List<Doctor> list) throws JSONException {
        JSONArray doctors = arr();
        for (Doctor d : list) {
            doctors.put(doctor(d));
        }
        return doctors;
    }

    /** The primary care checkbox; its option sends pcp_flg "Y" or "N". */
    private static JSONObject primaryCheckbox(String name) throws JSONException {
        return field(name, "formCheckboxContainer", "").put("params", "TDFieldOptionIsOptional")
                .put("options", arr(obj("name", "pcp_flg", "text", "My primary care doctor")));
    }

    /** A doctor's form: the names of its fields are the keys DoctorEditViewController and DoctorNewViewController fill and send. */
    private static JSONArray doctorForm(JSONObject... buttons) throws JSONException {
        JSONArray fields = arr(
                field("first_nm", "formTextField", "First name"),
                field("last_nm", "formTextField", "Last name"),
                field("provider_specialties.0.provider_taxonomy_cd", "formTextField", "Specialty").put("options", arr((Object[]) SPECIALTIES)),
                field("phone_faxes.0.phone_number", "formTextField", "Phone"),
                field("phone_faxes.1.phone_number", "formTextField", "Fax").put("params", "TDFieldOptionIsOptional"),
                primaryCheckbox("pcp_flg"));
        for (JSONObject button : buttons) {
            fields.put(button);
        }
        return fields;
    }

    /** A doctor of the list (DoctorDetailViewController, the row as selectedData); its action edits the doctor. */
    static JSONObject doctorDetail() throws JSONException {
        return screen("DoctorDetail", "DoctorDetailViewController", "Doctor").put("progress", 2)
                .put("fields", arr(
                        field("doctor_name", "formTextLabel", "Name"),
                        field("doctor_specialty", "formTextLabel", "Specialty"),
                        button("doctor_phone_button", "button", "", action("call", "", null)),
                        field("doctor_fax_button", "button", ""),
                        primaryCheckbox("makePrimaryCheckbox"),
                        field("editButton", "callToActionButton", "Edit")))
                .put("action", action("screen", "DoctorEdit", null));
    }

    /** The doctor's form filled from the detail's doctor (DoctorEditViewController): saved, or removed. */
    static JSONObject doctorEdit() throws JSONException {
        return screen("DoctorEdit", "DoctorEditViewController", "Edit doctor").put("progress", 3)
                .put("fields", doctorForm(
                        button("saveButton", "callToActionButton", "Save",
                                action("url", "screens/medical_info?doctor=edit", null).put("needsValidation", true)),
                        button("removeButton", "callToActionButton", "Remove this doctor",
                                action("url", "screens/medical_info?doctor=remove", null))));
    }

    /** A new doctor (DoctorNewViewController), shown as a modal over the list, whose answer the list reloads with. */
    static JSONObject doctorNew() throws JSONException {
        return screen("DoctorNew", "DoctorNewViewController", "Add a doctor").put("progress", -1)
                .put("fields", doctorForm(button("saveButton", "callToActionButton", "Save",
                        action("url", "screens/medical_info?doctor=new", null).put("needsValidation", true))));
    }

    /** The doctors of the member's visits (DoctorsListEHRViewController), shown as a modal; a row adds its doctor. */
    static JSONObject doctorsListEHR(List<Doctor> found) throws JSONException {
        return screen("DoctorsListEHR", "DoctorsListEHRViewController", "Doctors from your visits").put("progress", -1)
                .put("data", obj("doctors", doctors(found)))
                .put("action", action("url", "screens/medical_info?doctor=visit", null));
    }

    // ---- maps and a pharmacy entered during a visit request

    /** The map that BaseViewController's map action opens (MapViewController) at the address the action names. */
    static JSONObject mapScreen() throws JSONException {
        return screen("MapScreen", "MapViewController", "Map").put("progress", -1)
                .put("fields", arr(field("pharmacyMap", "mapViewField", "")));
    }

    /** Keys of ManualPharmacyViewController's fields, in the order of BackendScreens.NEW_PHARMACY_KEYS. */
    static final String[] MANUAL_PHARMACY_KEYS = {"manual_pharmacy.pharmacy_nm", "manual_pharmacy.address.address_line1",
        "manual_pharmacy.address.city", "manual_pharmacy.address.state_province", "manual_pharmacy.address.postal",
        "manual_pharmacy.phone.phone_number"};

    /** A pharmacy entered by hand for a visit (ManualPharmacyViewController); it is sent as a chosen one. */
    static JSONObject pharmacyAddManually() throws JSONException {
        return screen("PharmacyAddManually", "ManualPharmacyViewController", "Enter a pharmacy").put("progress", 80)
                .put("fields", BackendScreens.pharmacyForm(MANUAL_PHARMACY_KEYS, "Use this pharmacy"))
                .put("action", BackendScreens.choosePharmacy());
    }
}
