/*
 * Checks that starting AppActivity connects billing and loads all 17 products.
 * Android_Cocos2dxCallback runs scripts in the engine and picks the accepted or rejected callback
 * by the outcome, and after the activity is destroyed it refuses new scripts.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startConnectsBillingLoadsProductsAndRunsScriptsInTheEngine() {
        SdkHelper.define("onLocalPrice");
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        SdkHelper.calls();
        List<String> billingLog = SdkHelper.log("PurchaserManager");
        // Both lines come from PurchaserManager's log during setup.
        assertTrue(billingLog.toString(), billingLog.contains("Google Play Billing connected"));
        assertTrue(billingLog.toString(), billingLog.contains("Loaded 17 of 17 billing products; unfetched=0"));

        List<String> outcomes = new ArrayList<>();
        assertTrue(AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onLocalPrice('$1;');",
            () -> outcomes.add("accepted"), () -> outcomes.add("rejected")));
        // sdkHelper has no method named missing, so the script throws and onRejected runs.
        assertTrue(AppActivity.Android_Cocos2dxCallback("window.sdkHelper.missing();",
            () -> outcomes.add("accepted"), () -> outcomes.add("rejected")));
        // Only the defined method left a call; idling the looper once was enough to run both
        // scripts and their callbacks.
        assertEquals(Collections.singletonList("onLocalPrice(\"$1;\")"), SdkHelper.calls());
        assertEquals(Arrays.asList("accepted", "rejected"), outcomes);

        controller.pause().stop().destroy();
        // Destroying the activity clears the static instance, so the script is refused and nothing
        // is queued.
        assertFalse(AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onLocalPrice('$2;');"));
    }
}
