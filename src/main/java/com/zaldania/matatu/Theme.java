/*
 * Holds one visual theme: its colour, sprite-sheet location, store data such as price, purchase
 * state, size and dates, and the texture regions cut from its sheet. Bundled themes come from the
 * path constructors and read gfx/themes/<path>/theme.png. Store themes are built from JSON or
 * field values, get the path theme_<id>.png, and are fetched into local storage by downloadFile.
 * loadAssets has to run after isExternal and path are final, since both choose the file it reads.
 * downloadFile signals completion through DownloadCallBack, either at once or from the response
 * listener.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Theme {
    public TextureRegion backgroundTextureRegion;
    public TextureRegion tableTextureRegion;
    public TextureRegion cardBackTextureRegion;
    public TextureRegion activeTurnTR;
    public TextureRegion inactiveTurnTR;
    public TextureRegion pauseTextureRegion;
    public TextureRegion adBackgroundTextureRegion;

    public com.badlogic.gdx.graphics.Color color;
    public String colorHex;
    public String path;

    public String name;

    public String price;
    public boolean purchased;

    public long size;

    public int id = 0;

    public String themeFileUrl;
    public String thumbnail;

    public Date start_date, end_date, created_at;

    public boolean isExternal;
    public JsonValue jsonData;
    public String link;

    public Theme (String name, String path, String color, boolean loadAssets) {
        // Color.valueOf parses hex text such as ff0000, with or without a leading #. colorHex
        // keeps the text as given.
        this.color = Color.valueOf(color);
        colorHex = color;
        this.name = name;
        this.path = path;

        if ( loadAssets ) {
            loadAssets();
        }
    }

    /**
     * Same as the first constructor, but name stays null.
     */
    public Theme (String path, String color, boolean loadAssets) {
        this.path = path;
        this.color = Color.valueOf(color);
        colorHex = color;

        if ( loadAssets ) {
            loadAssets();
        }
    }

    public Theme (int themeId, String name, String themeFileUrl, String thumbnailUrl, String color, String price, long size) {
        this.color = Color.valueOf(color);
        colorHex = color;

        this.name = name;

        this.themeFileUrl = themeFileUrl;
        this.thumbnail = thumbnailUrl;
        this.price = price;
        this.id = themeId;
        this.size = size;
        // This is the same file name that downloadFile writes. Id 7 gives theme_7.png, which
        // loadAssets reads from local storage when isExternal is set.
        path = "theme_" + themeId + ".png";

    }

    public Theme (JsonValue themeJsonValue) {
        jsonData = themeJsonValue;
        // The store JSON carries no colour, so black is set and colorHex matches it.
        this.color = Color.valueOf("#000000");
        colorHex = "#000000";

        this.name = themeJsonValue.getString("name");

        this.themeFileUrl = themeJsonValue.getString("themeFile");
        this.thumbnail = themeJsonValue.getString("thumbnail");
        this.price = themeJsonValue.getString("price");

        this.id = themeJsonValue.getInt("id");
        this.size = themeJsonValue.getLong("themeSize");

        path = "theme_" + id + ".png";
        this.purchased = themeJsonValue.getBoolean("purchased");
        // A free theme counts as purchased whatever the JSON says. The test compares text, so only
        // the exact string "0" matches.
        if ( this.price.equals("0")) {
            this.purchased = true;
        }

        // Single-letter H, m and s fields parse both padded and unpadded values, so 02:05:09 and
        // 2:5:9 both work.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        try {
            this.created_at = dateFormat.parse(themeJsonValue.getString("created_at"));

            // The default "" covers both a missing and an empty end_date key.
            if ( !themeJsonValue.getString("end_date", "").isEmpty() ) {
                this.end_date = dateFormat.parse(themeJsonValue.getString("end_date"));
            } else {
                // No end date given: expires a week from now
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_YEAR, 7);

                this.end_date = cal.getTime();
            }

        } catch (ParseException e) {
            // When parsing fails, the fields after the failing one stay unset. A bad created_at
            // also leaves end_date null.
            e.printStackTrace();
        }
    }

    public void loadAssets () {
        Texture sprites;
        String filename = "theme_" + id + ".png";

        // External themes read a single png. Id -1 loads theme_-1.png from the internal assets,
        // and any other id loads path from local storage.
        if ( isExternal ) {

            FileHandle file;

            if ( id == -1) {
                file = Gdx.files.internal(filename);
            } else {
                file = Gdx.files.local(path);
            }

            sprites = new Texture(file );
        } else {
            Utils.log("Theme path: " + path);
            sprites = new Texture( Gdx.files.internal("gfx/themes/"+path+"/theme.png" ) );
        }

        sprites.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // The regions are fixed pixel rectangles, so every sheet has to follow this layout.
        backgroundTextureRegion = new TextureRegion(sprites, 0, 0, 720, 480);

        tableTextureRegion = new TextureRegion(sprites, 725, 0, 235, 488);

        cardBackTextureRegion = new TextureRegion(sprites, 886, 517, 84, 114);

        activeTurnTR = new TextureRegion(sprites, 838, 519, 36, 26);

        inactiveTurnTR = new TextureRegion(sprites, 838, 546, 38, 26);

        pauseTextureRegion = new TextureRegion(sprites, 738, 517, 92, 55);

        if ( isExternal ) {
            // Only external sheets carry an ad background, in a second 720 by 480 area below the
            // main one. For bundled themes this field stays null.
            adBackgroundTextureRegion = new TextureRegion(sprites, 0, 544, 720, 480);
        }

        // This check runs on every load, so a link set beforehand is kept and only an empty one
        // takes the default.
        if ( Utils.isEmptyString(link) ) {
            link = Constants.MATATU_FACEBOOK_PAGE;
        }
    }

    public String getFormattedPrice(){
        // price has to be numeric text, or parseDouble throws. For example, "12000" formats as
        // "12,000", and fractions are rounded away, so "9.5" gives "10".
        double value = Double.parseDouble(price);
        return new DecimalFormat("#,###").format(value);
    }

    public TextureRegion getThumbTextureRegion () {
        // Each call loads a fresh Texture from the bundled folder, and the region spans the whole
        // image.
        Texture sprite = new Texture( Gdx.files.internal("gfx/themes/"+path+"/thumbnail.png" ) );
        sprite.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return new TextureRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight());
    }

    public boolean isExpired(){
        // The theme counts as expired only strictly after end_date, so that exact instant is still
        // valid.
        if ( new Date().after(this.end_date) ) {
            return true;
        }
        return false;
    }

    public void downloadFile (final DownloadCallBack callback) {

        Utils.loge("downloadFile() -> " + this.name + " : " + this.themeFileUrl );

        final String filename = "theme_" + id + ".png";
        // A missing file reports a length of 0 and a lastModified of 0, so its age comes out huge
        // and the download goes ahead.
        FileHandle localFile = Gdx.files.local( filename );

        long localLength = localFile.length();
        long lastModified = localFile.lastModified();

        // This is the age in whole minutes. Truncation means 5 min 59 s counts as 5, which still
        // blocks a retry.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastModified);

        Utils.loge(this.name + " Modification age -> " + minutes);

        // Re-download only when the local file is incomplete and not recently touched
        if (this.size != localLength && minutes > 5 ) {
            // For example, a size of 204800 against 100000 bytes on disk, last touched 12 minutes
            // ago, passes the test, and the partial file is removed before fetching again.
            localFile.delete();

            Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
            httpGet.setUrl(this.themeFileUrl);
            // The listener runs when the response arrives, after downloadFile has returned. failed
            // and cancelled only log, so the callback is not called on those paths.
            Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
                public void handleHttpResponse(Net.HttpResponse httpResponse) {

                        // A chunked reply has no Content-Length; the size the theme list gave stands in.
                        String contentLength = httpResponse.getHeader("Content-Length");
                        long fileSize = contentLength != null ? Long.parseLong(contentLength) : Theme.this.size;

                        InputStream input = httpResponse.getResultAsStream();
                        // write(false) truncates the file, so new bytes never append to leftovers.
                        OutputStream output = Gdx.files.local(filename).write(false);
                        byte[] buffer = new byte[1024];
                        long fileDownloaded = 0;

                        try {
                            int count;
                            while ((count = input.read(buffer, 0, 1024)) != -1) {
                                output.write(buffer, 0, count);
                                fileDownloaded += count;

                                // Percent of Content-Length: 512 of 2048 bytes gives 25.
                                // onFinished fires, with the file closed, once the bytes written reach the reported size.
                                int progress = (int) ((double) fileDownloaded / fileSize * 100d);

                                Utils.log("Downloading -> " + Theme.this.name + " : " + progress + " %");
                                if (progress == 100) {
                                    Utils.log("Completed");
                                    output.close();
                                    callback.onFinished();
                                }
                            }

                        } catch (IOException e) {
                            Utils.log("IOException -> " + e.getMessage());
                            // A partial file would pass as downloaded within the next 5 minutes.
                            StreamUtils.closeQuietly(output);
                            Gdx.files.local(filename).delete();
                        } finally {
                            StreamUtils.closeQuietly(input);
                            StreamUtils.closeQuietly(output);
                        }

                }
                public void failed(Throwable t) {
                    Utils.log("Failed to download theme -> " + Theme.this.name + " -> " + t.getMessage());
                }

                public void cancelled() {
                    Utils.log("Theme download cancelled -> " + Theme.this.name);
                }
            });
         } else {
            // A complete file, or a recent one of any length, counts as ready, and the callback
            // runs at once on the caller's thread.
            callback.onFinished();
        }
    }
}
