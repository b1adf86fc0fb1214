/*
 * Turns the doctors array in this screen's JSON data into list rows and handles removing a doctor
 * and adding a new one. Each time rows are set, setDataRows rebuilds doctorsList from
 * recentDataArray through getDoctorFromJson, then makes one TableRowData per doctor. removeDoctor
 * edits doctorsList directly and rebuilds tableRows the same way, so the two lists stay in step by
 * position. The footer opens the DoctorNew screen as a modal, with this controller as its
 * delegate.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.DoctorSpecialty;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsListViewController extends ListViewController {
	
	//lists
	ArrayList<Doctor> doctorsList = new ArrayList<>(); // subset of screen data

	/**
	 * Rebuilds everything from recentDataArray on each call, so rows from an earlier call never
	 * survive into the new list.
	 */
	@Override
	public void setDataRows() {
		//build doctors from array data
		setDoctorsList(recentDataArray);
		
		//structure data in TableRowData
		tableRows.clear();
		for (Doctor doc: doctorsList) {
			TableRowData row = new TableRowData(doc.fullName, doc.subLabel, doc.rawData, this);
			tableRows.add(row);
		}
	}
	
	//build doctors from array data
	private void setDoctorsList(JSONArray array) {
		// Cleared first, so a null array leaves an empty list and no rows.
		doctorsList.clear();
		if (array == null)
			return;
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not JSON objects are skipped, so the list can be shorter than the
			// array.
			JSONObject obj = array.optJSONObject(i);
			if (obj != null) {
				Doctor doc = getDoctorFromJson(mainAct, obj);
					doctorsList.add(doc);
			}
		}
	}

	/**
	 * Builds one Doctor from a list entry. Name, specialties, phone, fax and provider id come only
	 * from the nested "provider" object, so an entry without it yields a Doctor with just the
	 * primary-care flag and relation id set. subLabel collects the specialties, then each work
	 * phone on its own line, then an optional coloured primary-care line.
	 */
	public static Doctor getDoctorFromJson(Context context, JSONObject obj) {

		Doctor doc = new Doctor();
		doc.rawData = obj; // keep raw data
		JSONObject provider = obj.optJSONObject("provider");
		if (provider != null) {
			doc.firstName = provider.optString("first_nm");
			doc.lastName = provider.optString("last_nm");
			doc.fullName = doc.firstName + " " + doc.lastName;

			StringBuilder specialtyStringBuilder = new StringBuilder();
			JSONArray specialtyArray = provider.optJSONArray("provider_specialties");
			//set specialties
			if (specialtyArray != null && specialtyArray.length() > 0) {
				for (int i = 0; i < specialtyArray.length(); i++) {
					JSONObject specialityObject = specialtyArray.optJSONObject(i);
					if (specialityObject != null) {
						DoctorSpecialty specialty = new DoctorSpecialty(specialityObject);
						specialtyStringBuilder.append(specialty.getSpecialtyName());
						specialtyStringBuilder.append(" ");
						doc.specialities.add(specialty);
						// Only the first specialty whose id is stored while the field still holds
						// -1 becomes the primary one.
						if (doc.primarySpecialityID == -1)
							doc.primarySpecialityID = specialty.getProviderSpecialtyId();
					}
				}
				doc.speciality = specialtyStringBuilder.toString();
			}
			doc.subLabel.append(doc.speciality);

			JSONArray phoneArray = provider.optJSONArray("party_phone_faxes");
			// set doc phone & fax nums
			if (phoneArray != null && phoneArray.length() > 0) {
				for (int i = 0; i < phoneArray.length(); i++) {
					JSONObject tmpObj = phoneArray.optJSONObject(i);
					// Every work-phone entry appends a line to subLabel, while
					// formattedPhoneNumber, extension and id keep the values from the last one.
					if (tmpObj.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK")) { // phone
						if (!doc.subLabel.toString().isEmpty())
							doc.subLabel.append("\n");
						String phone = tmpObj.optString("phone_number");
						String exchange = "";
						String subNumber = "";
						if (phone != null) {
							// The number is split after its third character: area "312" and phone
							// "5551234" give "(312) 555-1234", and phone "555" gives "(312) 555-".
							if (phone.length() > 2)
								exchange = phone.substring(0, 3);
							if (phone.length() > 3)
								subNumber = phone.substring(3, phone.length());
							doc.formattedPhoneNumber = "("+tmpObj.optString("area_code")+") "+exchange+"-"+subNumber;
							doc.subLabel.append(doc.formattedPhoneNumber);
							doc.extensionPhoneNumber = tmpObj.optString("extension");
							doc.phoneNumberID = tmpObj.optString("party_phone_fax_id");
						}
					} else if (tmpObj.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX")) { //fax
						String faxNum = tmpObj.optString("phone_number");
						// A fax is kept only when its number has exactly seven characters, which
						// makes the substring calls below fit.
						if (faxNum == null || faxNum.length()!=7) //don't save bogus fax numbers
							continue;
						doc.formattedFaxNumber = "("+tmpObj.optString("area_code")+") " +faxNum.substring(0, 3)+"-"+faxNum.substring(3, faxNum.length());
						doc.extensionFaxNumber = tmpObj.optString("extension");
						doc.faxNumberID = tmpObj.optString("party_phone_fax_id");
					}
				}
			}
			doc.providerId = provider.optInt("provider_id");
		}
		// set primary care
		if (obj.optString("pcp_flg").equals("Y")) {
			doc.isPrimary = true;
			// The span start is taken before the newline is appended, so colour and bold cover the
			// line break and the label.
			int indexStart = doc.subLabel.length();
			String pcpLabel = "Primary Care Physician";
			if (Misc.isCVS(context))
				pcpLabel = "Primary Care Provider";
			doc.subLabel.append("\n" + pcpLabel);
			ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.lightGreenColor));
			doc.subLabel.setSpan(span, indexStart, doc.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			CustomTypefaceSpan fontSpan = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());
			doc.subLabel.setSpan(fontSpan, indexStart, doc.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		doc.memberProviderRelationId = obj.optInt("member_provider_relation_id");
		
		return doc;
	}

	/**
	 * Removes the first doctor whose member_provider_relation_id matches the given JSON. If none
	 * matches, the rows stay as they are.
	 */
	public void removeDoctor(JSONObject doctor) {
		
		recentDataArray = this.getListData();
		
		int relationId = doctor.optInt("member_provider_relation_id");
		
		// The loop ends with break after the first match, so only one doctor is removed even if
		// several share the relation id.
		for (int i = 0; i < doctorsList.size(); i++) {
			//find the doctor with the same member-provider relation
			if (relationId != doctorsList.get(i).memberProviderRelationId)
				continue;
			//remove doc
			doctorsList.remove(i);
			
			//update table
			tableRows.clear();
			for (Doctor doc: doctorsList) {
				TableRowData row = new TableRowData(doc.fullName, doc.subLabel, doc.rawData, this);
				tableRows.add(row);
			}
			
			// The callback pops the screen that screenData.name names.
			reloadTable(new Runnable() {
				
				@Override
				public void run() {
					mainAct.navigationController.popScreen(true, false, screenData.name);	
				}
			});
			
			break;
		}
		
		//refresh the header title if the doctors list reaches empty state
		if (doctorsList.size() == 0)
			header.setText(listTitle(true));
	}
	
	// more results exist when the list exceeds the visible row count
	@Override
	public boolean hasMoreResults() {
		// True only when more doctors are held than numberOfRows.
		if (doctorsList.size() > numberOfRows)
			return true;
		else
			return false;
	}

	@Override
	public String listTitle(boolean header) {
		// the doctors list screen always uses its own title
		if (screenData.name.equals("DoctorsList")) {
			return screenData.title;
		}
		else
			return super.listTitle(header);
	}
	
	@Override
	public JSONArray getListData() {
		// Returns null unless screen_data is a JSONObject; setDoctorsList then leaves the list
		// empty.
		if (screenData.data.containsKey("screen_data")) {
			Object screenData = this.screenData.data.get("screen_data");
			if (screenData instanceof JSONObject) {
				return ((JSONObject)screenData).optJSONArray("doctors");
			}
		}
		return null;
	}
	
	// get footer text
	@Override
	public String footerAddText() {
		//only offer adding when the DoctorNew screen exists
		if (null != ApiInstance.data.getScreenByName("DoctorNew")) {
			Object object = Misc.screenDataObject(screenData, "footer_text");
			if (object instanceof String)
				return (String) object;
			return "Add a Doctor";
		}
		return "";
	}
	
	//handle add doctor button
	@Override
	public void onFooterButtonTapped() {
		// The DoctorNew screen gets this controller as its delegate, and the new controller reuses
		// this controller's urlRequest.
		Screen screen = ApiInstance.data.getScreenByName("DoctorNew");
		screen.delegate = this;
		BaseViewController controller = new DoctorNewViewController();
		controller.screenData = screen;
		controller.urlRequest = this.urlRequest;
		this.navigationController.showModalScreen(controller, null);
	}

}
