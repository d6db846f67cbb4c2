package com.obratix.sirinebulanramadhan;

import android.content.Context;
import android.widget.Toast;

public class Market246394 {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String androidAppId = appContext.getResources().getString(R.string.Market246394_sublink);

        if (MarketUtils.isAmazon()) {
            androidAppId = MarketUtils.extractAmazonId(androidAppId);
            // If extraction yields an empty id, a short toast is shown and nothing is opened.
            if (androidAppId.length() > 0) {
                String marketUrl = "amzn://apps/" + androidAppId;
                String webUrl = "http://www.amazon.com/gp/mas/dl/" + androidAppId;
                MarketUtils.openUrl(context, marketUrl, webUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateStore()) {
            androidAppId = MarketUtils.resolveMarketId(context, androidAppId);
            // A null or empty resolved id silently does nothing.
            if (androidAppId != null && !androidAppId.equals("")) {
                MarketUtils.openUrl(context, androidAppId, androidAppId);
            }
        } else {
            String marketUrl = "market://" + androidAppId;
            String webUrl;
            if (androidAppId.startsWith("details?") || androidAppId.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + androidAppId;
            } else if (androidAppId.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/" + androidAppId;
            } else {
                webUrl = "http://play.google.com/store/" + androidAppId;
            }
            MarketUtils.openUrl(context, marketUrl, webUrl);
        }
    }
}
