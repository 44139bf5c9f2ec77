/*
 * Each page's image is read and decoded on its own new thread, then handed back through
 * mainHandler, because the ImageView may only be changed on the main thread. The ImageView itself
 * is the page object, so isViewFromObject compares by identity and destroyItem removes the object
 * as a View. Nothing is cached, so a page that is destroyed and later created again downloads its
 * image again.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.InputStream;
import java.net.URL;

/**
 * One page for each preview link: an ImageView that shows the image at that link, downloaded on a
 * background thread. A null link, or one that fails to load, leaves its page empty.
 */
public class PreviewPagerAdapter extends PagerAdapter {

    public Context context;
    public String[] previewLinks;
    /**
     * Bound to the main looper, so any Runnable posted here runs on the UI thread, whichever
     * thread posts it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public PreviewPagerAdapter(Context context, String[] previewLinks) {
        this.context = context;
        this.previewLinks = previewLinks;
    }

    @Override
    public int getCount() {
        // previewLinks must not be null; null entries still count as pages, so three links with
        // one null give three pages.
        return previewLinks.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The page is added before the download starts, so it shows empty until a bitmap is
        // posted.
        container.addView(imageView);
        if (previewLinks[position] != null)
            loadImage(imageView, previewLinks[position]);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public final void loadImage(final ImageView imageView, final String link) {
        // One thread per call, with no limit and no cancel; if the page is destroyed first, the
        // bitmap still goes to the detached ImageView.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream whether decoding succeeds or throws.
                try (InputStream input = new URL(link).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // decodeStream gives null for bytes that are not a decodable image; nothing is
                    // posted then.
                    if (bitmap == null)
                        return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // the page stays empty
                }
            }
        }).start();
    }
}
