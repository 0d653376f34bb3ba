/*
 * Checks that a user-data request made through PurchasingService reaches a registered listener,
 * and how the handlers c and d answer replies that have or lack a user id and marketplace. A proxy
 * listener records only onUserDataResponse calls, in delivery order, into answers. Responses
 * arrive on the main looper, so each test idles it before reading the list.
 */
package com.amazon.device.iap.internal.b.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.device.iap.model.UserDataResponse.RequestStatus;
import com.amazon.venezia.command.SuccessResult;
import com.bravimex.testing.AppTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class UserDataHandlersTest {
    /**
     * Filled in delivery order, so index 0 is the first response handed over.
     */
    private final List<UserDataResponse> answers = new ArrayList<>();
    // a listener that keeps the user data responses it is handed
    private final PurchasingListener listener = (PurchasingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {PurchasingListener.class}, (proxy, method, args) -> {
                // Every other callback is ignored and answered with null.
                if (method.getName().equals("onUserDataResponse")) answers.add((UserDataResponse) args[0]);
                return null;
            });

    private static SuccessResult reply(String userId, String marketplace) {
        // Map.of rejects null values, so the tests use blank strings, not null, for a missing user
        // id or marketplace.
        return new SuccessResult(Map.of("userId", userId, "marketplace", marketplace));
    }

    private static void idle() {
        // Runs everything queued on the main looper, which delivers the responses posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userDataReachesTheRegisteredListener() {
        PurchasingService.registerListener(RuntimeEnvironment.getApplication(), listener);

        // The id returned here must match the one on the delivered response.
        RequestId request = PurchasingService.getUserData();
        idle();

        assertEquals(1, answers.size());
        UserDataResponse answer = answers.get(0);
        assertEquals(request, answer.getRequestId());
        assertEquals(RequestStatus.SUCCESSFUL, answer.getRequestStatus());
        assertTrue(answer.getUserData().getUserId().startsWith("standin-"));
        assertEquals("US", answer.getUserData().getMarketplace());
    }

    @Test
    public void handlersNeedAUserIdAndVersionTwoItsMarketplace() {
        // One context and listener serve all four handle calls, so their answers land in one list
        // in call order.
        e_2 context = new e_2(new RequestId(), listener);

        assertTrue(new c(context).handle(reply("amzn1.account.ann", "DE")));
        // With a blank marketplace c returns false, and its response is FAILED with no user data.
        assertFalse(new c(context).handle(reply("amzn1.account.ann", " ")));
        assertTrue(new d(context).handle(reply("amzn1.account.ann", "DE"))); // 1.0 replies carry no marketplace
        assertFalse(new d(context).handle(reply(" ", "DE")));
        idle();

        // The calls that returned false still delivered a response: four handle calls, four
        // answers.
        assertEquals(4, answers.size());
        assertEquals(RequestStatus.SUCCESSFUL, answers.get(0).getRequestStatus());
        assertEquals("amzn1.account.ann", answers.get(0).getUserData().getUserId());
        assertEquals("DE", answers.get(0).getUserData().getMarketplace());
        assertEquals(RequestStatus.FAILED, answers.get(1).getRequestStatus());
        assertNull(answers.get(1).getUserData());
        // The reply to d said DE, yet the answer carries US, so d does not take the marketplace
        // from the reply.
        assertEquals("US", answers.get(2).getUserData().getMarketplace());
        assertEquals(RequestStatus.FAILED, answers.get(3).getRequestStatus());
        // The failed answer carries the request id that the context reports.
        assertEquals(context.c(), answers.get(3).getRequestId());
    }
}
