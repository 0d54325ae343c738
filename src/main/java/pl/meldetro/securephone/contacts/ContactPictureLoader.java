/*
 * Loads the picture for a list row, going through one shared in-memory cache keyed by photo URI,
 * or by "tile:" plus the name when there is no URI. loadContactPicture tags the row's view with
 * that key, then either sets a cached or newly drawn letter tile at once, or shows a placeholder
 * and starts a PhotoTask. The task reads the photo off the main thread, caches it, and sets it
 * only if the view's tag still holds the same key. The tag must be set before the task starts,
 * because a recycled row changes its tag and that is how a late photo is kept out of it.
 */
package pl.meldetro.securephone.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.InputStream;

import pl.meldetro.securemail.R;

/**
 * Shows contact photos in list rows. A photo already loaded comes from memory; others are read
 * from their content URI in the background, but only while the list is idle, so scrolling stays
 * smooth (the list redraws its rows once it stops). A contact without a photo gets a tile with
 * the first letter of its name.
 */
public class ContactPictureLoader {

    private static final int TILE_SIZE = 96;
    private static ContactPictureLoader instance;

    private final Context context;
    /**
     * With the default entry size, the cache holds up to 64 bitmaps and drops the least recently
     * used one first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

    private ContactPictureLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactPictureLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ContactPictureLoader(context);
        }
        return instance;
    }

    public void loadContactPicture(String name, String photoUri, ImageView view, int scrollState) {
        String key = photoUri != null ? photoUri : "tile:" + name;
        // A row reused for another contact gets a new tag here, so a photo still loading for its
        // old contact will not be shown in it.
        view.setTag(key);
        Bitmap bitmap = cache.get(key);
        if (bitmap == null && photoUri == null) {
            bitmap = letterTile(name);
            cache.put(key, bitmap);
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        // The placeholder replaces whatever bitmap a recycled row still shows.
        view.setImageResource(R.drawable.placeholder_icon);
        // While the list scrolls, no task starts; the photo is only requested again when the row
        // is bound anew.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            new PhotoTask(view, photoUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private Bitmap letterTile(String name) {
        Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        String text = name == null ? "" : name.trim();
        // Alpha is forced opaque and each colour channel is masked to at most 0x7F, which keeps
        // the background dark enough under a white letter. The same name always gives the same
        // colour.
        canvas.drawColor(0xFF000000 | (text.hashCode() & 0x7F7F7F));
        if (text.length() > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(TILE_SIZE / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            String letter = text.substring(0, 1).toUpperCase();
            // The baseline sits at (96 - ascent - descent) / 2, and ascent is negative. For
            // example, an ascent of -45 and a descent of 12 give 64.5, which centres the glyph
            // vertically.
            canvas.drawText(letter, TILE_SIZE / 2, (TILE_SIZE - paint.ascent() - paint.descent()) / 2, paint);
        }
        return tile;
    }

    /** Reads one photo; the row gets it only if it still shows the same contact. */
    private class PhotoTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView view;
        private final String photoUri;

        PhotoTask(ImageView view, String photoUri) {
            this.view = view;
            this.photoUri = photoUri;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(Uri.parse(photoUri));
                return in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Any failure while opening or decoding yields null, and the placeholder stays.
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Failed loads are not cached, so the next bind tries again.
            if (bitmap == null) {
                return;
            }
            cache.put(photoUri, bitmap);
            if (photoUri.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
