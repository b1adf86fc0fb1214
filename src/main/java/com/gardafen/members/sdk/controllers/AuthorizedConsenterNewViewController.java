/*
 * Creates a new authorized consenter. On success it hands the base completion a task that hides
 * the modal screen. buildURLRequest sends a non-empty phone_number through
 * Misc.formatPhoneForURLRequest and returns the request unchanged otherwise.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;

/**
 * A view controller delegated the task of creating and presenting views for screens in which users
 * create authorized consenters.
 */
public final class AuthorizedConsenterNewViewController extends BaseViewController
{
    @Override
    public void actionSuccessCompletion(URLResponse serviceResponse)
    {
        BaseViewController.PostRefreshStackTask task = new BaseViewController.PostRefreshStackTask()
        {
            @Override
            public void execute()
            {
                mainAct.navigationController.hideModalScreen();
            }
        };

        super.actionSuccessCompletion(serviceResponse, task);
    }

    @Override
    public URLRequest buildURLRequest()
    {
        URLRequest req1 = super.buildURLRequest();

        // A missing or empty phone_number skips formatting. A non-String value here would fail the
        // cast.
        if (req1.params.get("phone_number") != null && !((String) req1.params.get("phone_number")).isEmpty())
        {
            URLRequest req2 = Misc.formatPhoneForURLRequest(req1, null, true);
            return req2;
        }

        return req1;
    }
}
