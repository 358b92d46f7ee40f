package com.mivorio.dev677517.app706265;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens store links. Which store this build targets is the setting {@link #STORE}. */
public class MarketLinks {
    static final String GOOGLE_PLAY = "google", AMAZON = "amazon", CUSTOM = "custom";
    static final String STORE = GOOGLE_PLAY;
    /** The custom store's address, with the link after it; used when {@link #STORE} is CUSTOM. */
    static final String CUSTOM_MARKET_URL = "";

    public static boolean isAmazon() {
        return AMAZON.equals(STORE);
    }

    public static boolean useCustomMarket() {
        return CUSTOM.equals(STORE);
    }

    /** The package name in a {@code details?id=} link, or "" when there is none. */
    public static String getAmazonItemId(String link) {
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    public static String getCustomMarketUrl(Context context, String link) {
        return CUSTOM_MARKET_URL.isEmpty() ? null : CUSTOM_MARKET_URL + link;
    }

    /** Views the uri, or the fallback uri when no app handles it. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
