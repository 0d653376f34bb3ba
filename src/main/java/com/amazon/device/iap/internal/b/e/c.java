/*
 * Turns a successful command result into a UserDataResponse for the "2.0" handler. It reads userId
 * and marketplace from the result's data map and hands a response with the context's request id to
 * apiCommandRequestContext.d().a. When util.d.a is true for either value, it hands over a FAILED
 * response and returns false. Otherwise it builds UserData from both values, passes userId under
 * the key "userId" before the SUCCESSFUL response, and returns true.
 */
package com.amazon.device.iap.internal.b.e;

import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.internal.util.e;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.venezia.command.SuccessResult;

import java.util.Map;

public final class c extends b {
    private static final String TAG = c.class.getSimpleName();

    public c(e_2 apiCommandRequestContext) {
        super(apiCommandRequestContext, "2.0");
    }

    @Override
    protected boolean a(SuccessResult successResult) {
        e.a(TAG, "onResult: result = " + successResult);
        Map<String, Object> data = successResult.getData();
        e.a(TAG, "data: " + data);
        // Both values are cast to String, so a non-String entry in the map throws
        // ClassCastException.
        String userId = (String) data.get("userId");
        String marketplace = (String) data.get("marketplace");
        e_2 apiCommandRequestContext = b();
        if (com.amazon.device.iap.internal.util.d.a(userId) || com.amazon.device.iap.internal.util.d.a(marketplace)) {
            apiCommandRequestContext.d().a(new UserDataResponseBuilder().setRequestId(apiCommandRequestContext.c()).setRequestStatus(UserDataResponse.RequestStatus.FAILED).build());
            return false;
        }
        UserData userData = new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
        UserDataResponse userDataResponse = new UserDataResponseBuilder().setRequestId(apiCommandRequestContext.c()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData).build();
        apiCommandRequestContext.d().a("userId", userData.getUserId());
        apiCommandRequestContext.d().a(userDataResponse);
        return true;
    }
}
