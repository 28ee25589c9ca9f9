/*
 * Shows a horizontally scrolling list of themes and lets the player preview, buy or activate one.
 * show() builds the backdrop, draws the list cached in preferences under "cached_themes" at once,
 * then asks the server for a fresh list; a good reply is cached and the list is rebuilt on the
 * render thread. loadThemes() rebuilds the table, scroll pane and the parallel sprites and themes
 * lists, which showTheme() and the scroll pane's act() read by a shared index. Activating a
 * purchased theme stores it under "active_custom_theme" and rebuilds from the cache, while an
 * unpurchased theme opens the subscription screen.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.Constants;
import com.zaldania.matatu.DownloadCallBack;
import com.zaldania.matatu.Font;
import com.zaldania.matatu.GameType;
import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.RemoteSprite;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Text;
import com.zaldania.matatu.Theme;
import com.zaldania.matatu.Toast;
import com.zaldania.matatu.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CustomizeScreen extends MatatuScreen implements Screen {

    /**
     * Unscaled regular font; the toast factory gets a 0.8-scale copy of it, and dispose() releases
     * it.
     */
    Font fontRegular;
    /**
     * Bold font at 0.35 scale, used for the loading text and for each card's name and price.
     */
    Font font;
    /**
     * Status label; loadThemes() removes it when the list has entries, or changes its text to a
     * coming-soon message when the list is empty.
     */
    Text loadingText;
    /**
     * One thumbnail per theme, added in the same order as themes, so an index into this list picks
     * the matching theme; showTheme() and the scroll check both rely on that.
     */
    ArrayList<Sprite> sprites;
    SpriteBatch batch;
    Sprite apply;

    /**
     * Replaced on each loadThemes() call, after the previous pane has been removed from the stage.
     */
    ScrollPane scrollPane;

    final int ITEM_SPACING = 0;
    final int ITEM_HEIGHT = 200;
    final int ITEM_WIDTH = 300;

    // Theme
    Theme currentSelection;
    /**
     * Rebuilt from the latest JSON list on each loadThemes() call; its indices line up with
     * sprites.
     */
    ArrayList<Theme> themes;

    Sprite title;
    Table table;
    /**
     * Reassigned for every card that gets a subscribe button, so after a rebuild it holds the
     * listener of the last such card.
     */
    InputListener subscriptionListener;

    /**
     * Drawn after the stage in render() only while it is non-null.
     */
    Toast toast;
    Toast.ToastFactory toastFactory;

    // Scroll
    float currentScroll = 0;

    /**
     * Builds the stage on the shared viewport and routes key events first to a handler that
     * returns to the main menu on BACK, then to the stage.
     */
    public CustomizeScreen()
    {
        super(ScreenType.CUSTOMIZE);

        stage = new Stage(Matatu.instance.viewport);
        batch = new SpriteBatch();

        // Catching BACK keeps the system from acting on the key itself, so the handler below can
        // return to the main menu instead.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // Add input processor
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        // This handler sits ahead of the stage in the multiplexer, so BACK is consumed here and
        // never reaches stage actors; every other key returns false and passes on to the stage.
        inputMultiplexer.addProcessor(new InputAdapter(){
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    Matatu.instance.setScreen(new MainMenu());
                    return true;
                }
                return false;
            }
        });
        inputMultiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    /**
     * Loads fonts, adds the background, title and loading text, shows any cached theme list, then
     * starts a fresh download.
     */
    @Override
    public void show()
    {
        fontRegular = new Font(Gdx.files.internal("fonts/lithospro.fnt"));

        toastFactory  = new Toast.ToastFactory.Builder().font(fontRegular.copy(0.8f)).build();

        // Bold font
        font = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt")).copy(0.35f);

        // Background
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"),400,240, 800,480);
        stage.addActor(background);

        // Title
        title = new Sprite(ResourceManager.textureAtlas.findRegion("customize_title"),400,420);
        stage.addActor(title);

        loadingText = new Text("Loading themes", new Label.LabelStyle(font, Color.valueOf("#fcc253")), Align.center);
        loadingText.setX(stage.getHeight() / 2);
        loadingText.setY(240);
        stage.addActor(loadingText);

        // Load cached data
        String cached = Matatu.preferences.getString("cached_themes", "");
        // Parsing the cached list first lets the cards appear at once, before the network reply
        // arrives.
        JsonValue json = new JsonReader().parse(cached);

        // A null parse result skips the cached pass and only logs the cached text.
        if(json != null) {
            Utils.log("Loading themes");
            loadThemes(json);
        }else{
            Utils.log("Not loading themes");
            Utils.log(cached);
        }

        // Runs whether or not cached themes were shown, so the list is refreshed on every visit.
        downloadThemes();
    }

    /**
     * Posts the stored nickname as a query parameter to the themes endpoint. The reply is parsed
     * on the network thread, and a good one is then cached and rebuilt on the render thread;
     * failure and cancellation are only logged.
     */
    private void downloadThemes()
    {
        // Request the theme list
        HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
        String nicknameQuery = "";
        Utils.log("Nickname: " + Matatu.preferences.getString(Constants.NICKNAME, ""));
        try {
            // The nickname is URL-encoded as UTF-8, so "a b" is sent as nickname=a+b; if encoding
            // throws, the query stays empty and the request goes out without a nickname.
            nicknameQuery = "?nickname=" + URLEncoder.encode(Matatu.preferences.getString(Constants.NICKNAME, ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final Net.HttpRequest httpRequest = requestBuilder.newRequest()
                .method(Net.HttpMethods.POST)
                .url("https://backend.example/api/themes/" + nicknameQuery)
                .build();

        Utils.log("Starting() -> ");
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                final JsonValue json = new JsonReader().parse(httpResponse.getResultAsString());

                // An error status, or a null or empty reply, leaves the cached list on screen and
                // the cache unchanged.
                if (httpResponse.getStatus().getStatusCode() == 200 && json != null && json.size != 0) {
                    Utils.log("handleHttpResponse() -> " + httpResponse.getStatus().getStatusCode());
                    Utils.log("handleHttpResponse() -> " + json);

                    // Scene2d actors and the preferences write are handled on the render thread,
                    // so caching and rebuilding are posted there rather than run in this callback.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {

                            // Put it on cache
                            Matatu.preferences.putString("cached_themes", json.toString());
                            // Flushing persists the new list, so the next show() can draw it
                            // before its own request finishes.
                            Matatu.preferences.flush();

                            loadThemes(json);
                        }
                    });
                }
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

    /**
     * Rebuilds every card from a JSON array of themes, replacing table, scrollPane, sprites and
     * themes. The stored active custom theme's card, if not expired, gets a gray background and no
     * buttons. It ends by enlarging the card whose path matches the stored "theme" preference.
     */
    private void loadThemes(final JsonValue json)
    {
        // table is null only on the first call; later calls take the old table and pane off the
        // stage so the cards are not drawn twice.
        if(table != null)
        {
            table.remove();
            scrollPane.remove();
        }

        // An empty array still builds an empty table and pane below, with the coming-soon text
        // left on screen.
        if(json.size == 0)
        {
            loadingText.setText("Themes are coming soon. Please check back.");
        }else{
            loadingText.remove();
        }

        table = new Table();

        sprites = new ArrayList<>();
        final ArrayList<Table> items = new ArrayList<>();

        // Currently active custom theme
        Theme activeCustomTheme = null;
        // The active theme is stored as its full JSON, so it is rebuilt here to compare its id
        // with each listed theme.
        String activeCustomThemeJson = Matatu.preferences.getString("active_custom_theme", "");
        if(!activeCustomThemeJson.isEmpty()){
            activeCustomTheme = new Theme(new JsonReader().parse(activeCustomThemeJson));
        }

        // Load theme data
        themes = new ArrayList<Theme>();

        // Parse json
        for (int i = 0; i < json.size ; i++) {
            Theme theme = new Theme(json.get(i));
            // Every theme from this list is marked external.
            theme.isExternal = true;
            themes.add(theme);
        }

        for (Theme theme :
                themes) {
            Table themeItem = new Table();
            themeItem.setSize(400, 300);

            // Theme selected
            Boolean selected = false;
            // Matching is by id, and an expired active theme counts as not active, so its card
            // shows its buttons again.
            if(activeCustomTheme != null &&
                    activeCustomTheme.id == theme.id && !activeCustomTheme.isExpired())
            {
                // A 1x1 gray pixmap, stretched by the drawable, fills the whole card background.
                Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGB565);
                pixmap.setColor(Color.GRAY);
                pixmap.fill();
                themeItem.setBackground(new TextureRegionDrawable(new TextureRegion(new Texture(pixmap))));
                selected = true;
            }

            // Image
            RemoteSprite thumbnail = new RemoteSprite("placeholder.png", theme.thumbnail, 200, 300, 150, 150);
            sprites.add(thumbnail);
            // The cell sizes the thumbnail to 150 wide by 200 high, with 10 units of left padding.
            themeItem.add(thumbnail).width(150).height(200).padLeft(10);

            // Details column: name, price and buttons
            Table itemDetails  = new Table().padLeft(10);

            // Theme name
            itemDetails.add(
                    new Text(theme.name, new Label.LabelStyle(font, theme.color), Align.left)
            ).padBottom(10).align(Align.left);
            itemDetails.row();

            // Price
            String price = "UGX "+ theme.getFormattedPrice();
            // A price string of exactly "0" shows FREE; any other value shows UGX followed by the
            // formatted price.
            if(theme.price.equals("0"))
                price = "FREE";
            itemDetails.add(
                    new Text(price, new Label.LabelStyle(font, theme.color), Align.left)
            ).align(Align.left);
            itemDetails.row();

            // Subscribe button
            if(!selected) {
                String subscribeButtonTexture = "buy-now.png";
                // A purchased theme shows the activate image instead of buy-now.
                if (theme.purchased) {
                    subscribeButtonTexture = "activate.png";
                }

                Texture subsButtonTexture = new Texture(Gdx.files.internal(subscribeButtonTexture));
                // Only the 348 by 79 area at the image's top-left is used, and the cell draws it
                // at 174 by 40, half size.
                TextureRegion subsButtonRegion = new TextureRegion(subsButtonTexture, 0, 0, 348, 79);
                final Sprite subscribeButton = new Sprite(subsButtonRegion, 0, 0);
                itemDetails.add(subscribeButton).height(40).width(174).padTop(20).align(Align.left);
                itemDetails.row();

                // Preview Button
                Texture previewTexture = new Texture(Gdx.files.internal("preview-btn.png"));
                TextureRegion previewRegion = new TextureRegion(previewTexture, 0, 0, 348, 79);
                final Sprite previewButton = new Sprite(previewRegion, 0, 0);
                // touchDown returns true so this listener also receives the matching touchUp,
                // where the action runs.
                previewButton.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        Matatu.instance.playSound(ResourceManager.menuClickSound);

                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Download the theme, then open a classic game in preview mode
                                theme.downloadFile(new DownloadCallBack() {
                                    @Override
                                    public void onFinished() {
                                        // The screen switch is posted to the render thread, so it
                                        // happens there whichever thread calls onFinished.
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.log("On finished called");
                                                // The preview opens a classic game with the
                                                // downloaded theme and the preview flag set.
                                                GameScreen gameScreen = new GameScreen(GameType.CLASSIC);
                                                gameScreen.previewTheme = theme;
                                                gameScreen.isPreviewMode = true;
                                                Matatu.instance.setScreen(gameScreen);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

                itemDetails.add(previewButton).height(40).width(174).align(Align.left).padTop(20);
                itemDetails.row();

                // Like the preview button, the sound plays on press and the action runs on
                // release.
                subscribeButton.addListener(subscriptionListener = new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        Matatu.instance.playSound(ResourceManager.menuClickSound);

                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // A purchased theme is downloaded and then activated; an
                                // unpurchased one opens the subscription screen.
                                if(theme.purchased)
                                {
                                    theme.downloadFile(new DownloadCallBack() {
                                        @Override
                                        public void onFinished() {

                                            Gdx.app.postRunnable(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // Activate theme
                                                    Matatu.preferences.putString("active_custom_theme", theme.jsonData.toString());
                                                    // The stored JSON is what loadThemes() reads back to
                                                    // gray out the active card and drop its buttons; the
                                                    // "theme" preference is set to custom alongside it.
                                                    Matatu.preferences.putString("theme", "custom");
                                                    Matatu.preferences.flush();

                                                    // Change the background
                                                    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGB565);
                                                    pixmap.setColor(Color.GRAY);
                                                    pixmap.fill();
                                                    themeItem.setBackground(new TextureRegionDrawable(new TextureRegion(new Texture(pixmap))));

                                                    // Refresh themes
                                                    String cached = Matatu.preferences.getString("cached_themes", "");
                                                    // Rebuilding redraws every card so the newly active
                                                    // one loses its buttons; when the cached text parses
                                                    // to null, a fresh download does the rebuild
                                                    // instead.
                                                    JsonValue json = new JsonReader().parse(cached);
                                                    if(json != null) {
                                                        loadThemes(json);
                                                    }else{
                                                        downloadThemes();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    SubscriptionScreen subscriptionScreen = new SubscriptionScreen();
                                    // The subscription screen gets the theme and the
                                    // theme-purchase flag.
                                    subscriptionScreen.isThemePurchase = true;
                                    subscriptionScreen.theme = theme;
                                    Matatu.instance.setScreen(subscriptionScreen);
                                }
                            }
                        });
                    }
                });
            }

            themeItem.add(itemDetails);

            items.add(themeItem);

            // Each card takes a 370 by 250 cell in a single row, so the cards line up left to
            // right.
            this.table.add(themeItem).width(370).height(250);
        }

        // The 250 height set here also sets the pane's height and vertical offset below.
        this.table.setSize(sprites.size() * 100, 250);
        this.table.row();

        // Horizontal scroll pane for the theme items
        scrollPane = new ScrollPane(this.table)
        {
            // Each frame, after normal scroll handling, a change in horizontal scroll percent
            // becomes an x position, and the first thumbnail whose x span contains it is enlarged
            // through showTheme().
            @Override
            public void act(float delta) {
                super.act(delta);

                // Check for change in scroll
                if (scrollPane.getScrollPercentX() != currentScroll)
                {
                    currentScroll = scrollPane.getScrollPercentX();

                    // For example, at 50% scroll on the 800-wide pane, xPosition is 0.5 * 800 =
                    // 400.
                    final float xPosition = (currentScroll * scrollPane.getWidth());
                    Utils.log("Current scroll -> " + (xPosition));

                    int selectedIndex = -1;
                    int spriteIndex = 0;
                    for (Sprite sprite :
                            sprites) {
                        float spriteXStart = sprite.getX();
                        float spriteXEnd = sprite.getX() + sprite.getWidth();
                        if(spriteXStart <= xPosition && xPosition <= spriteXEnd)
                        {
                            selectedIndex = spriteIndex;
                            break;
                        }
                        spriteIndex++;
                    }

                    // -1 means no thumbnail spans the position, so the current enlargement stays.
                    if(selectedIndex != -1)
                    {
                        showTheme(selectedIndex);
                    }

                }
            }
        };
        scrollPane.setWidth(800);
        scrollPane.setHeight(this.table.getHeight());
        // Scrolling is allowed only along x.
        scrollPane.setScrollingDisabled(false, true);

        // Centers the pane in the 480-high stage: with a 250-high table the padding is 230, and
        // the pane sits at y 115.
        final float scrollPadding =  480 - this.table.getHeight();
        scrollPane.setPosition(0, (scrollPadding / 2));

        scrollPane.layout();

        stage.addActor(scrollPane);

        // With nothing stored, the value is "default"; the first theme whose path matches,
        // ignoring case, is enlarged, and if none match, no card is enlarged.
        String currentSelectionPath =  com.zaldania.matatu.Utils.getPreferences().getString("theme", "default");
        // Loop through and find the index
        int index = 0;
        for (Theme theme:
                themes) {
            if(theme.path.equalsIgnoreCase(currentSelectionPath))
            {
                this.showTheme(index);
                break;
            }
            index++;
        }
    }

    /**
     * Animates the card at selectedIndex to 1.1 scale over half a second and raises it, shrinks
     * every other card to 0.8, and records the matching theme in currentSelection. selectedIndex
     * must be valid for both sprites and themes.
     */
    private void showTheme(int selectedIndex)
    {
        Utils.log("showTheme() -> " + (selectedIndex));

        // Enlarge the selected card
        Sprite selectedCard = this.sprites.get(selectedIndex);

        selectedCard.addAction(Actions.scaleTo(1.1f, 1.1f, 0.5f));
        // Raising the card lets it draw over its neighbours once enlarged.
        selectedCard.setZIndex(10);
        Utils.log("Select: " + selectedCard.getX() + " : " + (selectedCard.getWidth() + selectedCard.getX()));

        currentSelection = themes.get(selectedIndex);

        // Shrink all others
        int index = 0;
        for (Sprite sprite :
                this.sprites) {

            // The selected card is skipped so its enlarge action is not overridden; index still
            // advances so it stays aligned with the list.
            if(index == selectedIndex)
            {
                index++;
                continue;
            }

            sprite.setZIndex(0);
            sprite.addAction(Actions.scaleTo(0.8f, 0.8f, 0.5f));

            index++;
        }
    }

    /**
     * Clears to black, then acts and draws the stage; the toast is drawn last so it appears on
     * top.
     */
    @Override
    public void render(float delta)
    {
        // Clear previous frame
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Draw stage
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();

        if(toast != null)
            toast.render(Gdx.graphics.getDeltaTime());
    }

    @Override
    public void resize(int width, int height)
    {
        // false keeps the camera where it is instead of centering it on the new size.
        stage.getViewport().update(width, height, false);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose()
    {
        // The stage, the batch and the fonts are released here. The textures built for the theme
        // cards are not.
        stage.dispose();
        batch.dispose();
        fontRegular.dispose();
        font.dispose();
    }

}
