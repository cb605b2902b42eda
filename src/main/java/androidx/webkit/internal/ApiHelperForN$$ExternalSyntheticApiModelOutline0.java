/*
 * Gathers static helpers that create fresh builders for Android ad-services requests (custom
 * audience, measurement, topics) and for WebView tracing configuration, and that cast untyped
 * Object values to Topics API types. The helpers share no state and need no call order, so a
 * caller may use any one alone.
 */
package androidx.webkit.internal;

import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.net.Uri;
import android.webkit.TracingConfig;

import java.util.List;

public final /* synthetic */ class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each builder helper constructs a new builder on every call, so two callers never configure
     * the same builder instance.
     */
    public static /* bridge */ /* synthetic */ LeaveCustomAudienceRequest.Builder m() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    public static /* bridge */ /* synthetic */ DeletionRequest.Builder m_3() {
        return new DeletionRequest.Builder();
    }

    /**
     * Passes the given uri straight to the web-source parameter builder constructor without
     * checking it.
     */
    public static /* bridge */ /* synthetic */ WebSourceParams.Builder m(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    /**
     * Forwards the list and uri unchanged and in the same order to the registration builder
     * constructor.
     */
    public static /* bridge */ /* synthetic */ WebSourceRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(list, uri);
    }

    public static /* bridge */ /* synthetic */ WebTriggerParams.Builder m_4(Uri uri) {
        return new WebTriggerParams.Builder(uri);
    }

    public static /* bridge */ /* synthetic */ WebTriggerRegistrationRequest.Builder m_5(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    public static /* bridge */ /* synthetic */ GetTopicsRequest.Builder m_6() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * A plain cast: a null argument returns null, while a non-null object of another type throws
     * ClassCastException; the two casts below behave the same way.
     */
    public static /* bridge */ /* synthetic */ GetTopicsResponse m(Object obj) {
        return (GetTopicsResponse) obj;
    }

    public static /* bridge */ /* synthetic */ Topic m_7(Object obj) {
        return (Topic) obj;
    }

    public static /* bridge */ /* synthetic */ TopicsManager m_8(Object obj) {
        return (TopicsManager) obj;
    }

    public static /* bridge */ /* synthetic */ TracingConfig.Builder m_9() {
        return new TracingConfig.Builder();
    }

    public static /* bridge */ /* synthetic */ void m_10() {
    }

    /**
     * Returns the TopicsManager class literal without creating or looking up any instance of it.
     */
    public static /* bridge */ /* synthetic */ Class m$1() {
        return TopicsManager.class;
    }

    public static /* bridge */ /* synthetic */ void m$1_2() {
    }

    public static /* bridge */ /* synthetic */ void m$2() {
    }

    public static /* bridge */ /* synthetic */ void m$3() {
    }
}
