/*
 * Builds an AdRequest from caller-supplied AdRequestParams merged with the app-wide AdConfig from
 * AdConfigHolder. createRequest copies keywords and category exclusions into unmodifiable lists.
 * It tags the request with a class found on the current stack, takes the higher child-directed
 * value of params and config, and picks the content rating ranked highest by ListOrderComparator.
 * INSTANCE holds no state, so each result depends only on the arguments and the config read at
 * call time.
 */
package app.adinfo;

import android.content.Context;
import android.os.Bundle;

import util.AdsUtil;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import config.AdConfig;

public final class AdRequestBuilder {
    public static final AdRequestBuilder INSTANCE = new AdRequestBuilder();

    protected AdRequestBuilder() {
    }


    public final AdRequest createRequest(final Context context, final AdRequestParams params) {
        final String contentUrl = params.getContentUrl();
        final Set keywords = params.getKeywords();
        String myTag = null;
        // Empty keywords become null rather than an empty list, unlike category exclusions below,
        // which are always copied into a list even when empty.
        final List list = (!keywords.isEmpty()) ? Collections.unmodifiableList(new ArrayList<>(keywords)) : null;
        final boolean testDevice = params.isTestDevice(context);
        final Bundle extras = params.getNetworkExtrasBundle(AdMobAdapter.class);
        final String publisherProvidedId = params.getPublisherProvidedId();
        final Context applicationContext = context.getApplicationContext();
        // Without an application context the tag stays null.
        if (applicationContext != null) {
            final String packageName = applicationContext.getPackageName();
            ThreadSetup.prepare();
            // The stack trace is captured here, inside createRequest, and searched with the app's
            // package name; the result is passed to the request as myTag.
            myTag = AdsUtil.findCallingClass(Thread.currentThread().getStackTrace(), packageName);
        }
        final boolean designedForFamilies = params.isDesignedForFamilies();
        // Two candidates: a fixed null and the config's rating.
        final String[] ratings = new String[2];
        ratings[0] = null;
        final AdConfig config = AdConfigHolder.get().getAdConfig();
        // The larger integer wins, e.g. params 0 and config 1 give 1.
        final int max = Math.max(params.getTagForChildDirectedTreatment(), config.getTagForChildDirectedTreatment());
        ratings[1] = config.getMaxAdContentRating();
        // A rating missing from the ranking resolves to the null entry.
        final String maxRating = (String) Collections.max(Arrays.asList(ratings), ListOrderComparator.INSTANCE);
        final List neighboringContentUrls = params.getNeighboringContentUrls();
        return new AdRequest(8, -1L, extras, -1, list, testDevice, max, false, publisherProvidedId, null, null, contentUrl, params.getNetworkExtras(), params.getCustomTargeting(), Collections.unmodifiableList(new ArrayList<>(params.getCategoryExclusions())), params.getRequestAgent(), myTag, designedForFamilies, null, config.getTagForUnderAgeOfConsent(), maxRating, neighboringContentUrls, params.getHttpTimeoutMillis(), params.getAdString(), config.getPersonalizationState().getValue(), params.getRequestOption(), params.getRequestExtra());
    }
}
