/*
 * Shows a bundled placeholder image at once and swaps in an image downloaded from a URL when it
 * arrives. The constructor starts a background thread that reads the whole HTTP body, decodes it
 * into a Pixmap, and resizes it to power-of-two dimensions when needed. It then hands the result
 * to the render thread through postRunnable, where the texture is built and the placeholder
 * texture disposed. Any failure is logged and leaves the placeholder showing.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteSprite extends Sprite {
	
	public RemoteSprite(String placeholderAsset, final String url, float x, float y, float width, float height) {
		// Scale 1 and no global aspect scaling; the download runs on its own thread so
		// construction does not wait on the network.
		super(createTextureRegion(placeholderAsset), x, y, width, height, 1, false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				loadUrlImage(url);
			}
		}).start();
	}
	
	private static TextureRegion createTextureRegion(String asset) {
		Texture placeholder = new Texture(Gdx.files.internal(asset));
		placeholder.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return new TextureRegion(placeholder, 0, 0, placeholder.getWidth(), placeholder.getHeight());
	}
	
	private void loadUrlImage(String imageUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(imageUrl).openConnection();
			connection.setDoInput(true);
			connection.connect();
			int length = connection.getContentLength();
			// An unknown length (reported as -1) or a zero length ends the download with nothing
			// logged, and the placeholder stays.
			if (length <= 0) return;
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int remaining = length;
			while (remaining > 0) {
				// Asks for at most what is still owed, so exactly length bytes are collected;
				// 20000 bytes take reads of up to 8192, 8192 and 3616.
				int read = is.read(buffer, 0, Math.min(buffer.length, remaining));
				// A stream that ends early throws, and the catch below logs it.
				if (read == -1) throw new EOFException();
				out.write(buffer, 0, read);
				remaining -= read;
			}
			processAvatar(out.toByteArray());
		} catch(Exception e) {
			Utils.loge("Failed to download avatar -> " + e.getMessage());
		} finally {
			// Also closes the input stream.
			if (connection != null) connection.disconnect();
		}
	}

	private void processAvatar(byte[] bytes) {
		Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
		// An image that already has power-of-two sides is used as is; otherwise the resized copy
		// replaces it and the original is released.
		final Pixmap pixmap_pow2 = ImagePow2.isPow2(pixmap) ? pixmap : ImagePow2.getPow2Pixmap(pixmap);
		if (pixmap_pow2 != pixmap) pixmap.dispose();
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				// Texture creation needs the GL context, so this step is posted to the render
				// thread rather than run on the download thread.
				Texture texture = new Texture(pixmap_pow2);
				pixmap_pow2.dispose();
				// The placeholder texture was made for this sprite alone.
				((TextureRegionDrawable) getDrawable()).getRegion().getTexture().dispose();
				setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
			}
		});
	}
	
	public static class ImagePow2 {

		static int[] pow2 = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};

		public static boolean isPow2(Pixmap pixmap) {

			boolean isPow2w = false;

			boolean isPow2h = false;

			// Both sides are looked up in the table, so sizes outside 2..8192, such as 1 or 16384,
			// count as not power-of-two.
			for (int i = 0; i < pow2.length; i++) {

				if (pow2[i] == pixmap.getWidth()) {

					isPow2w = true;
				}

				if (pow2[i] == pixmap.getHeight()) {

					isPow2h = true;
				}
			}

			return isPow2w && isPow2h;
		}

		private static int getPow2(int n) {

			int nearest = n;

			// Starting at a distance of n means an entry wins only when it is strictly closer than
			// n. So 0 and 1 come back unchanged, 300 gives 256 (44 away against 212), a tie such
			// as 384 keeps the smaller 256, and anything above the table gives 8192.
			int nearestDistance = nearest;

			for (int i = 0; i < pow2.length; i++) {

				int distance = Math.abs(n - pow2[i]);

				if (nearestDistance > distance) {

					nearest = pow2[i];
					nearestDistance = distance;
				}
			}
			return nearest;
		}

		public static Pixmap getPow2Pixmap(Pixmap pixmap) {

			int width = getPow2(pixmap.getWidth());

			int height = getPow2(pixmap.getHeight());

			Pixmap resized = new Pixmap(width, height, pixmap.getFormat());

			// Stretches the whole source over the new size, so the picture is scaled, not cropped;
			// 300x200 becomes 256x256. The caller owns both pixmaps.
			resized.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(), 0, 0, width, height);

			return resized;
		}
	}
}
