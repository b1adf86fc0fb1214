/*
 * Lists the user's authorized consenters and offers a footer action to add one. getListData
 * returns screen_data.authorized_consenters, or null. setDataRows rebuilds tableRows from
 * recentDataArray, one row per consenter, titled by full name, described by home phone, and
 * carrying the raw record. The footer text and the tap handler both look up the
 * AccountAuthorizedConsenterNew screen, and the tap opens it modally in an
 * AuthorizedConsenterNewViewController.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A view controller delegated the task of creating and presenting views for screens that display a
 * list of a user's authorized consenters.
 */
public final class AuthorizedConsentersListViewController extends ListViewController
{
    @Override
    public void setDataRows()
    {
        // With no data, the existing rows are left as they were rather than cleared.
        if (this.recentDataArray == null)
        {
            return;
        }
        
        // Clearing first keeps repeated calls from duplicating rows.
        this.tableRows.clear();
                
        for (int i = 0; i < this.recentDataArray.length(); i++)
        {
            JSONObject consenterDict = this.recentDataArray.optJSONObject(i);

            // Array entries that are not JSON objects are skipped.
            if (consenterDict != null)
            {
                // Missing names become "". For example, a record with only first_nm "Ana" gets the
                // title "Ana " with a trailing space.
                String cellTitle = consenterDict.optString("first_nm") + " " +  consenterDict.optString("last_nm");
                String cellDescription =  consenterDict.optString("home_phone");
                TableRowData rowData = new TableRowData(cellTitle, cellDescription, consenterDict, this);
                this.tableRows.add(rowData);
            }
        }
    }

    @Override
    public JSONArray getListData()
    {
        if (this.screenData.data.containsKey("screen_data"))
        {
            Object dataObj = this.screenData.data.get("screen_data");

            if (dataObj instanceof JSONObject)
            {
                JSONObject dataDict = (JSONObject) dataObj;
                // optJSONArray returns null when the key is absent or not an array.
                JSONArray retArray = dataDict.optJSONArray("authorized_consenters");

                return retArray;
            }
        }

        return null;
    }

    @Override
    public String footerAddText()
    {
        Screen addAuthorizedConsenterScreen = ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew");

        if (addAuthorizedConsenterScreen != null)
        {
            return "Add an authorized consenter";
        }
        else
        {
            // An empty string is returned when no screen with that name exists.
            return "";
        }
    }

    @Override
    public void onFooterButtonTapped()
    {
        Screen screenData = ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew");

        BaseViewController controller = new AuthorizedConsenterNewViewController();
        controller.screenData = screenData;
        this.navigationController.showModalScreen(controller, null);
    }
}
