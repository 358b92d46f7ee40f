package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.widget.Toast;

public class Market165319 {
	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Market165319_sublink);
		
		if (MarketLinks.isAmazon()) {
			String itemId = MarketLinks.getAmazonItemId(link);
			// An empty item id means the link has no Amazon item, so a toast replaces the launch.
			if (itemId.length() > 0) {
				MarketLinks.openLink(
						context,
						"amzn://apps/" + itemId,
						"http://www.amazon.com/gp/mas/dl/" + itemId);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketLinks.useCustomMarket()) {
			String url = MarketLinks.getCustomMarketUrl(context, link);
			// A null or empty custom URL opens nothing, with no message shown.
			if (url != null && !url.equals("")) {
				MarketLinks.openLink(context, url, url);
			}
		}
		else {
			// Web fallback for when the market:// link can't be handled
			String webLink = null;
			if (!link.startsWith("details?") && !link.startsWith("developer?")) {
				if (link.startsWith("dev?")) {
					webLink = "https://play.google.com/store/apps/" + link;
				}
				else {
					webLink = "http://play.google.com/store/" + link;
				}
			}
			else {
				webLink = "http://play.google.com/store/apps/" + link;
			}

			MarketLinks.openLink(
					context,
					"market://" + link,
					webLink
			);
		}
	}
}
