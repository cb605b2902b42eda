package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.garvito.Purchaser.PurchaserManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startConnectsBillingLoadsProductsAndRunsScriptsInTheEngine() {
        SdkHelper.define("onLocalPrice");
        Robolectric.buildActivity(AppActivity.class).setup();
        SdkHelper.calls();

        List<String> billingLog = SdkHelper.log("PurchaserManager");
        assertTrue(billingLog.toString(), billingLog.contains("Google Play Billing connected"));
        assertTrue(billingLog.toString(), billingLog.contains("Loaded 17 of 17 billing products; unfetched=0"));

        PurchaserManager.queryProducts();
        List<String> calls = SdkHelper.calls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("onLocalPrice(\";$0.99;$4.99;;$2.99;"));
    }
}
