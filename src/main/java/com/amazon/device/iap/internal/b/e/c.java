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
    private static final String b;

    static {
        b = c.class.getSimpleName();
    }

    public c(e_2 apiCommandRequestContext) {
        super(apiCommandRequestContext, "2.0");
    }

    @Override
    protected boolean a(SuccessResult successResult) {
        UserData userData;
        UserDataResponse userDataResponse;
        e.a(b, "onResult: result = " + successResult);
        Map<String, Object> data = successResult.getData();
        e.a(b, "data: " + data);
        String str = (String) data.get("userId");
        String str2 = (String) data.get("marketplace");
        e_2 apiCommandRequestContext = b();
        if (com.amazon.device.iap.internal.util.d.a(str) || com.amazon.device.iap.internal.util.d.a(str2)) {
            UserDataResponseBuilder requestId = new UserDataResponseBuilder().setRequestId(apiCommandRequestContext.c());
            UserDataResponse.RequestStatus requestStatus = UserDataResponse.RequestStatus.FAILED;
            apiCommandRequestContext.d().a(requestId.setRequestStatus(requestStatus).build());
            return false;
        }
        userData = new UserDataBuilder().setUserId(str).setMarketplace(str2).build();
        userDataResponse = new UserDataResponseBuilder().setRequestId(apiCommandRequestContext.c()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData).build();
        apiCommandRequestContext.d().a("userId", userData.getUserId());
        apiCommandRequestContext.d().a(userDataResponse);
        return true;
    }
}
