package com.zaldania.matatu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

/**
 * A message on a dark box near the bottom centre of the 800x480 camera, drawn over the screen
 * for the length of time asked for.
 */
public class Toast {
    private static final float MAX_TEXT_WIDTH = 700;
    private static final float PADDING = 14;
    private static final float BOTTOM = 50;
    private static final Color BOX_COLOR = new Color(0.1f, 0.1f, 0.1f, 0.85f);

    public enum Length {
        SHORT(2f), LONG(3.5f);

        final float seconds;

        Length(float seconds) {
            this.seconds = seconds;
        }
    }

    private final String message;
    private final ToastFactory factory;
    private float timeLeft;
    private GlyphLayout layout;
    private float textX;

    private Toast(String message, Length length, ToastFactory factory) {
        this.message = message;
        this.factory = factory;
        this.timeLeft = length.seconds;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Draws the toast; the time counts from the first call.
     *
     * @return true while the toast still shows, false once its time is over
     */
    public boolean render(float delta) {
        timeLeft -= delta;
        if (timeLeft < 0) {
            return false;
        }
        // Built on the render thread, since toasts may be created from other threads.
        if (layout == null) {
            layout = new GlyphLayout(factory.font, message);
            float textWidth = Math.min(layout.width, MAX_TEXT_WIDTH);
            layout.setText(factory.font, message, Color.WHITE, textWidth, Align.center, true);
            // Wrapped lines are centred within textWidth, so this puts them around x = 400.
            textX = 400 - textWidth / 2;
        }
        if (factory.batch == null) {
            factory.batch = new SpriteBatch();
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            factory.box = new Texture(pixmap);
            pixmap.dispose();
        }

        float boxWidth = layout.width + 2 * PADDING;
        float boxHeight = layout.height + 2 * PADDING;
        float boxX = 400 - boxWidth / 2;

        SpriteBatch batch = factory.batch;
        batch.setProjectionMatrix(Matatu.instance.camera.combined);
        batch.begin();
        batch.setColor(BOX_COLOR);
        batch.draw(factory.box, boxX, BOTTOM, boxWidth, boxHeight);
        batch.setColor(Color.WHITE);
        factory.font.draw(batch, layout, textX, BOTTOM + PADDING + layout.height);
        batch.end();
        return true;
    }

    /**
     * Makes toasts that share one font, batch and box texture.
     */
    public static class ToastFactory {
        private final Font font;
        private SpriteBatch batch;
        private Texture box;

        private ToastFactory(Font font) {
            this.font = font;
        }

        public Toast create(String message, Length length) {
            return new Toast(message, length, this);
        }

        public static class Builder {
            private Font font;

            public Builder font(Font font) {
                this.font = font;
                return this;
            }

            public ToastFactory build() {
                return new ToastFactory(font);
            }
        }
    }
}
