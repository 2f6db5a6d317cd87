/*
 * Shows one image at a time from a list of URLs and lets the user page through them. newInstance
 * sets the list and starts at index 0, and onSaveInstanceState with onCreate carries the count,
 * the index and the list across recreation. Every way of navigating changes currentImage and then
 * calls loadContent: taps, long presses, the page dialog, the "prevPage", "nextPage" and "reload"
 * messages, and the reload menu item. loadContent fetches the image through ImageManager and
 * redraws the page badge. It reads mView, so it depends on onCreateView having run first.
 */
package net.belsalin.tut;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import name.galvirex.ImageManager;
import name.galvirex.TextRectDrawable;
import name.galvirex.util;

public class ImageViewerFragment extends DZFragment {

    public final static String TAG = "ImageViewerFragment";

    /**
     * imageCount equals urls.size() and bounds navigation, and currentImage is the zero-based
     * index into urls.
     */
    int imageCount;
    int currentImage;
    ArrayList<String> urls;

    View mView;

    /**
     * Fields are assigned directly rather than through an arguments bundle, so after recreation
     * they come back only from the saved state below.
     */
    static ImageViewerFragment newInstance(@NonNull ArrayList<String> urls) {

        Log.v(TAG, "function newInstance");

        ImageViewerFragment f = new ImageViewerFragment();

        f.imageCount = urls.size();
        f.currentImage = 0;
        f.urls = urls;

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("imageCount", imageCount);
        outState.putInt("currentImage", currentImage);
        // ArrayList is Serializable, which lets the whole list go into the bundle; onCreate casts
        // it back.
        outState.putSerializable("urls", urls);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, where newInstance has already set the fields.
        if (savedInstanceState != null) {
            imageCount = savedInstanceState.getInt("imageCount");
            currentImage = savedInstanceState.getInt("currentImage");
            urls = (ArrayList<String>)savedInstanceState.getSerializable("urls");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        // Tapping the page badge opens the jump-to-page dialog through onGoto.
        ImageView pageDisplay = mView.findViewById(R.id.imagePageDisplay);
        pageDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoto();
            }
        });

        final ImageView pagePrev = mView.findViewById(R.id.buttonPrev);
        final ImageView pageNext = mView.findViewById(R.id.buttonNext);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by object identity.
                if (v == pagePrev)
                    onPrev();
                else
                if (v == pageNext)
                    onNext();
            }
        };
        pagePrev.setOnClickListener(clickListener);
        pageNext.setOnClickListener(clickListener);

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press jumps to the first or last image, so with 5 images a long press on
                // next sets the index to 4. Returning true consumes the event, so no ordinary
                // click follows.
                if (v == pagePrev)
                    currentImage = 0;
                else
                if (v == pageNext)
                    currentImage = imageCount - 1;
                loadContent();
                return true;
            }
        };

        pagePrev.setOnLongClickListener(longClickListener);
        pageNext.setOnLongClickListener(longClickListener);

        return mView;
    }

    @Override
    public void onMessage(String msg) {
        switch (msg) {
            case "reload":
                loadContent();
                break;

            case "prevPage":
                onPrev();
                break;

            case "nextPage":
                onNext();
                break;
        }
    }

    @Override
    public void onDataInvalidate() {
        loadContent();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discuz_image_viewer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return true;

        switch (item.getItemId()) {
            case R.id.action_reload:
                // Invalidating the cached image first makes the reload below fetch it again rather
                // than reuse it.
                ImageManager.invalidateImage(urls.get(currentImage));
                onMessage("reload");
                break;

            case R.id.action_copy:
                // Copies the current image's URL, not the bitmap, as plain text.
                ClipboardManager clipboardManager = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, urls.get(currentImage)));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getContextTitle() {
        return urls.get(currentImage);
    }

    public void onPrev() {
        // At the first image nothing changes and no reload happens.
        if (currentImage > 0) {
            currentImage--;
            loadContent();
        }
    }

    public void onGoto() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        // The dialog works in 1-based pages: at index 2 of 7 it shows page 3 of 7, and picking
        // page 5 sets the index to 4.
        util.makePageDialog(mainActivity, currentImage + 1, imageCount, new util.OnGotoPageListener() {
            @Override
            public void onGotoPage(int page) {
                currentImage = page - 1;
                loadContent();
            }
        }).show();
    }

    public void onNext() {
        // The upper bound is imageCount - 1, so at the last image nothing changes.
        if (currentImage < imageCount - 1) {
            currentImage++;
            loadContent();
        }
    }

    @Override
    public void loadContent() {

        Log.i(TAG, "function loadContent");

        final MainActivity mainActivity = (MainActivity) getActivity();
        final ImageView iv = mView.findViewById(R.id.imageView);

        // Clears the in-memory copy of the current URL before requesting it.
        ImageManager.clearMemCache(urls.get(currentImage));

        try {
            // The bitmap that getImage returns is shown at once, and a later download reaches the
            // view through onImageLoaded.
            iv.setImageBitmap(ImageManager.getImage(urls.get(currentImage), new ImageManager.ImageListener() {
                @Override
                public void onImagePending(String requestUrl) {
                    // The ongoing-progress counter goes up for a pending load and down on an error
                    // or a load not served from cache, which keeps it balanced. The isAdded checks
                    // stop the fragment from touching the activity after it has been detached.
                    if (isAdded())
                        mainActivity.increaseOngoingProgress();
                }

                @Override
                public void onImageLoaded(String requestUrl, Bitmap bitmap, boolean isFromCache) {
                    if (isAdded() && !isFromCache) {
                        // The result is shown only if its URL is still the current one, so a slow
                        // earlier load cannot overwrite an image the user has already moved past.
                        if (requestUrl.equals(urls.get(currentImage)))
                            iv.setImageBitmap(bitmap);
                        mainActivity.decreaseOngoingProgress();
                    }
                }

                @Override
                public void onImageError(String requestUrl) {
                    if (isAdded())
                        mainActivity.decreaseOngoingProgress();
                }
            }, 0, 0, false, null, null));
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError while loading gives a toast instead of a crash, and the badge
            // below is still updated.
            Toast.makeText(mainActivity, R.string.prompt_insufficient_memory, Toast.LENGTH_SHORT).show();
        }

        // The badge shows the 1-based index over the count, for example "3" and "7". Its radius is
        // 28dp converted to pixels, and the rectangle is transparent.
        TextRectDrawable drawable = new TextRectDrawable(mainActivity, String.valueOf(currentImage + 1));
        drawable.setText2(String.valueOf(imageCount));
        drawable.setMode(TextRectDrawable.DOUBLE);
        drawable.setRadius(util.dip2px(mainActivity, 28));
        drawable.setRectColor(Color.TRANSPARENT);

        ((ImageButton) mView.findViewById(R.id.imagePageDisplay)).setImageDrawable(drawable);
    }
}
