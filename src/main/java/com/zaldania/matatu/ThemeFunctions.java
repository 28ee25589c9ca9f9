package com.zaldania.matatu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;

/**
 * Picks the theme of each game and handles the advert themes: their download and the count of
 * games played with them (ad views), posted to the ad server.
 */
public final class ThemeFunctions {
    /**
     * Index of the advert theme the next game uses, so adverts take turns.
     */
    private static int nextAd = 0;

    private ThemeFunctions() {
    }

    /**
     * The theme of the next game, assets not loaded: the activated custom theme while it is
     * unexpired and its sheet is downloaded, else the next downloaded advert, else the default.
     */
    public static Theme getActiveTheme() {
        String customJson = Matatu.preferences.getString("active_custom_theme", "");
        if (Matatu.preferences.getString("theme", "default").equals("custom") && !customJson.isEmpty()) {
            Theme custom = new Theme(new JsonReader().parse(customJson));
            custom.isExternal = true;
            if (!custom.isExpired() && isDownloaded(custom)) {
                return custom;
            }
        }

        ArrayList<Theme> ads = new ArrayList<>();
        for (Theme ad : getAds()) {
            if (isDownloaded(ad)) {
                ads.add(ad);
            }
        }
        if (!ads.isEmpty()) {
            Theme ad = ads.get(nextAd % ads.size());
            nextAd = (nextAd + 1) % ads.size();
            return ad;
        }

        return new Theme("Default", "default", Constants.DEFAULT_TEXT_COLOR, false);
    }

    /**
     * Fetches the advert list, keeps it in preferences and downloads each advert's sheet.
     */
    public static void downloadAds() {
        Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
        httpRequest.setUrl(Constants.ALL_ADS_URL);
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                if (httpResponse.getStatus().getStatusCode() != 200) {
                    Utils.loge("failed to download ads -> " + httpResponse.getStatus().getStatusCode());
                    return;
                }
                final JsonValue json = new JsonReader().parse(httpResponse.getResultAsString());
                if (json == null || !json.isArray()) {
                    Utils.loge("failed to download ads -> not a list");
                    return;
                }
                Gdx.app.postRunnable(() -> {
                    Matatu.preferences.putString(Constants.DOWNLOADED_ADS, json.toJson(JsonWriter.OutputType.json));
                    Matatu.preferences.putLong(Constants.ADS_LAST_DOWNLOADED, System.currentTimeMillis());
                    Matatu.preferences.flush();

                    for (Theme ad : getAds()) {
                        ad.downloadFile(() -> Utils.log("Ad downloaded -> " + ad.name));
                    }
                });
            }

            @Override
            public void failed(Throwable t) {
                Utils.loge("failed to download ads -> " + t.getMessage());
            }

            @Override
            public void cancelled() {
                Utils.loge("ads download cancelled");
            }
        });
    }

    /**
     * Posts the views at once.
     */
    public static void recordAdView(Theme theme) {
        recordAdView(theme, true);
    }

    /**
     * Adds one view of the external theme to the counts kept under AD_VIEWS.
     */
    public static void recordAdView(Theme theme, boolean post) {
        JsonValue views = getAdViews();
        String id = Integer.toString(theme.id);
        int count = views.getInt(id, 0) + 1;
        views.remove(id);
        views.addChild(id, new JsonValue(count));
        Matatu.preferences.putString(Constants.AD_VIEWS, views.toJson(JsonWriter.OutputType.json));
        Matatu.preferences.flush();

        if (post) {
            postAdViews();
        }
    }

    /**
     * Sends the recorded counts as a JSON map of theme id to views. Once the server accepts them,
     * the sent counts are taken off, so views recorded meanwhile are kept.
     */
    public static void postAdViews() {
        final JsonValue views = getAdViews();
        if (views.child == null) {
            return;
        }
        Net.HttpRequest httpRequest = new HttpRequestBuilder().newRequest()
                .method(Net.HttpMethods.POST)
                .url(Constants.UPDATE_AD_VIEWS_URL)
                .header("Content-Type", "application/json")
                .content(views.toJson(JsonWriter.OutputType.json))
                .build();
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                final int status = httpResponse.getStatus().getStatusCode();
                if (status < 200 || status >= 300) {
                    Utils.loge("failed to update ad views -> " + status);
                    return;
                }
                Gdx.app.postRunnable(() -> {
                    JsonValue current = getAdViews();
                    JsonValue left = new JsonValue(JsonValue.ValueType.object);
                    for (JsonValue view = current.child; view != null; view = view.next) {
                        int count = view.asInt() - views.getInt(view.name, 0);
                        if (count > 0) {
                            left.addChild(view.name, new JsonValue(count));
                        }
                    }
                    Matatu.preferences.putString(Constants.AD_VIEWS, left.toJson(JsonWriter.OutputType.json));
                    Matatu.preferences.putLong(Constants.AD_VIEWS_LAST_POSTED, System.currentTimeMillis());
                    Matatu.preferences.flush();
                });
            }

            @Override
            public void failed(Throwable t) {
                Utils.loge("failed() to update ad views -> " + t.getMessage());
            }

            @Override
            public void cancelled() {
                Utils.loge("cancelled() ad views update");
            }
        });
    }

    private static JsonValue getAdViews() {
        JsonValue views = new JsonReader().parse(Matatu.preferences.getString(Constants.AD_VIEWS, "{}"));
        return views != null ? views : new JsonValue(JsonValue.ValueType.object);
    }

    /**
     * Advert themes from the downloaded list: objects with id, name, themeFile, themeSize, link
     * and an optional color.
     */
    private static ArrayList<Theme> getAds() {
        ArrayList<Theme> ads = new ArrayList<>();
        JsonValue json = new JsonReader().parse(Matatu.preferences.getString(Constants.DOWNLOADED_ADS, "[]"));
        if (json == null) {
            return ads;
        }
        for (JsonValue item = json.child; item != null; item = item.next) {
            Theme ad = new Theme(item.getInt("id"), item.getString("name", ""), item.getString("themeFile", ""),
                    item.getString("thumbnail", ""), item.getString("color", Constants.DEFAULT_TEXT_COLOR), "0",
                    item.getLong("themeSize", 0));
            ad.isExternal = true;
            ad.link = item.getString("link", "");
            ads.add(ad);
        }
        return ads;
    }

    /**
     * True when the theme's sheet is stored locally at its full size.
     */
    private static boolean isDownloaded(Theme theme) {
        FileHandle file = Gdx.files.local(theme.path);
        return file.exists() && file.length() == theme.size;
    }
}
