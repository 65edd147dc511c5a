/*
 * Static helpers for MIME checks, URL validation, post length counting and loading images from
 * content URIs into memory-bounded bitmaps, JPEG bytes or an ImageView. The image paths share one
 * pattern: getBitmapOptions reads only the image bounds from a first stream, a sample size is
 * derived from those bounds, and a second stream is opened for the real decode.
 * getCompressedBitmapBoundedByLimits feeds scaleAndAttachBitmapToView, and getCompressedBitmap
 * feeds getPhotoBytes. A static flag, shared by every caller in the process, switches list views
 * into a performance-test mode.
 */
package com.amazon.socialplatform.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.amazon.socialplatform.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialPlatformUtils {

    private static final String MIMETYPE_MAIN_PART_IMAGE = "image";

    private static final String MIMETYPE_SPLIT = "/";


    public static boolean isImageType(String mimetype) {

        boolean result = false;

        if (mimetype != null) {
            // Java's split drops trailing empty strings, so "/" yields an empty array and "image"
            // alone yields ["image"], which counts as an image type.
            String mimetypeParts[] = mimetype.split(MIMETYPE_SPLIT);

            // The length check covers the empty array that "/" produces; "" splits to [""], which
            // fails the equality test.
            if (mimetypeParts != null && mimetypeParts.length > 0 && MIMETYPE_MAIN_PART_IMAGE.equals(mimetypeParts[0])) {
                result = true;
            }
        }

        return result;
    }

    private final static MimeTypeMap sMimeTypeMap = MimeTypeMap.getSingleton();

    /**
     * Returns MIME type for a Uri
     */
    public static String getMimeTypeFromUri(Uri uri) {
        String mimeType = null;

        // A null uri throws here. A URI with no recognisable extension, or an extension the map
        // does not know, gives a null result.
        String uriString = uri.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
        if (!TextUtils.isEmpty(extension)) {
            mimeType = sMimeTypeMap.getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }

    public static final String TAG = SocialPlatformUtils.class.getName();

    /**
     * This methods creates a bitmap from a Uri and scale it to fit the maximum dimensions provided
     *
     * The aspect ratio of the original image is maintained if one or both size constraints are broken
     *
     * In order to fit all the process in the heap memory of the client process, this method decodes the original image
     * using a sample size derived from the ratio between the original and the maximum dimensions. After this, the
     * produced bitmap is scaled down if it still exceeds the limits.
     *
     *
     * @param cr ContentResolver Instance of the Content Resolver
     * @param photoUri Uri
     * @param maxHeight int
     * @param maxWidth int
     * @return bitmap to be used, or null if it could not be created
     * @throws FileNotFoundException
     */
    public static Bitmap getCompressedBitmapBoundedByLimits(ContentResolver cr, Uri photoUri, int maxHeight, int maxWidth) throws FileNotFoundException {

        Bitmap bitmap = null;

        //we read the bounds and create a InSample Options to reduce the
        //required memory to open the bitmap
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels and leaves
        // inJustDecodeBounds set to true, which is reset before the real decode.
        getBitmapOptions(photoUri, opts, cr);

        Log.d(TAG, "originalWidth="+opts.outWidth+", originalHeight="+opts.outHeight);
        Log.d(TAG, "maxWidth="+maxWidth+", maxHeight="+maxHeight);


        final int originalWidth = opts.outWidth;
        final int originalHeight = opts.outHeight;

        //calculating the sample size
        final int widthRatio = Math.round((float) originalWidth / (float) maxWidth);
        final int heightRatio = Math.round((float) originalHeight / (float) maxHeight);

        int sampleSize = 0;

        //choose the bigger ratio to help us conserve limits
        if (widthRatio > heightRatio) {
            sampleSize = widthRatio;

        } else {
            sampleSize = heightRatio;
        }

        // The decoder may round the sample size down to a power of two. In the example, 3 can
        // decode at 1500x1000, which is why the scale step below is still needed.
        opts.inSampleSize = sampleSize;
        Log.d(TAG, "sample Size " + sampleSize + " height ratio " + heightRatio + " widthRatio " + widthRatio);


        //creating a bitmap from a uri using InSampleOptions
        InputStream input = null;
        try {

            // A second stream is opened because the bounds pass has already consumed the first
            // one.
            input = cr.openInputStream(photoUri);
            if (input == null) {
                Log.w(TAG, "contentResolver.openInputStream unexpectedly returned null");
                return null;
            } else {

                //Decoding the image with the sample
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(input, null, opts);

                if (bitmap == null) {
                    Log.w(TAG, " Could not create bitmap from uri");
                } else {

                    //scaling the decoded bitmap if it still exceeds the limits

                    final int bitmapHeight = bitmap.getHeight();
                    final int bitmapWidth = bitmap.getWidth();

                    final float sizeWidth = (float) bitmapWidth / (float) maxWidth;
                    final float sizeHeight = (float) bitmapHeight / (float) maxHeight;

                    // Scaling happens only when a side is over its limit; smaller bitmaps are
                    // never enlarged.
                    if (sizeWidth > 1.0f || sizeHeight > 1.0f) {

                        int width = 0;
                        int height = 0;

                        // The side that overshoots most is pinned to its limit and the other side
                        // is scaled by the same factor. Continuing the example, 1500x1000 gives
                        // sizeWidth 1.5 and sizeHeight 1.25, so the result is 1000 by
                        // (int)(1000/1.5)=666.
                        if (sizeWidth > sizeHeight) {

                            width = maxWidth;
                            height = (int) (bitmapHeight / sizeWidth);

                        } else {

                            width = (int) (bitmapWidth / sizeHeight);
                            height = maxHeight;

                        }

                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                    }

                    if (bitmap == null) {
                        Log.e(TAG, " Could not create bitmap from uri");
                    }
                }
            }

        } finally {

            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close InputStream", e);
                }

        }


        return bitmap;

    }

    /**
     * Fills opts with the image bounds only. The caller supplies the Options object and must clear
     * inJustDecodeBounds before decoding pixels with it.
     */
    public static void getBitmapOptions(Uri photoUri, BitmapFactory.Options opts, ContentResolver cr) throws FileNotFoundException {

        InputStream input = null;

        opts.inJustDecodeBounds = true;
        try {

            input = cr.openInputStream(photoUri);
            BitmapFactory.decodeStream(input, null, opts);

        } finally {

            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close InputStream", e);
                }
        }

    }

    /**
     * Here photoHeight bounds both sides, not just the height.
     */
    public static Bitmap getCompressedBitmap(ContentResolver cr, Uri photoUri, int photoHeight) throws FileNotFoundException {

        Bitmap bitmap = null;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        SocialPlatformUtils.getBitmapOptions(photoUri, opts, cr);

        Log.d(TAG, "originalWidth="+opts.outWidth+", originalHeight="+opts.outHeight);

        int finalWidth = opts.outWidth;
        int finalHeight = opts.outHeight;

        // Integer math keeps the aspect ratio. For example, 2000x1000 with a bound of 500 becomes
        // 500x250, and the height check that follows then leaves it unchanged.
        if (finalWidth > photoHeight) {
            finalWidth = photoHeight;
            finalHeight = ((opts.outHeight * finalWidth) / opts.outWidth);
        }

        // The second check catches portrait images, and landscape images whose height still
        // exceeds the bound after the width step.
        if (finalHeight > photoHeight) {
            finalHeight = photoHeight;
            finalWidth = ((opts.outWidth * finalHeight) / opts.outHeight);
        }

        Log.d(TAG, "finalWidth="+finalWidth+", finalHeight="+finalHeight);

        InputStream input = null;
        try {

            input = cr.openInputStream(photoUri);
            if (input == null) {
                Log.w(TAG, "contentResolver.openInputStream unexpectedly returned null");
            } else {
                // For the 2000x1000 to 500x250 case, the sample size is round(1000/250)=4, so the
                // decode is about 500x250.
                opts.inSampleSize = SocialPlatformUtils.calculateInSampleSize(opts, finalWidth, finalHeight);
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(input, null, opts);
                if (bitmap == null) {
                    Log.e(TAG, " Could not create bitmap from uri");
                }
            }
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close InputStream", e);
                }
        }

        return bitmap;
    }



    /**
     * Returns JPEG bytes at quality 75, or null when decoding fails. The intermediate bitmap is
     * recycled here, so only the byte array leaves the method.
     */
    public static byte[] getPhotoBytes(ContentResolver cr, Uri photoUri, int photoHeight) throws FileNotFoundException {

        byte[] photoBytes = null;
        Bitmap bitmap = SocialPlatformUtils.getCompressedBitmap(cr, photoUri, photoHeight);

        if(bitmap != null){

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            photoBytes = baos.toByteArray();
            bitmap.recycle();

        }

        return photoBytes;

    }

    /**
     * Returns 1 when the image already fits. Otherwise it divides the shorter raw side by its
     * requested size, rounding to the nearest integer.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Use the rounded ratio of the shorter side to its requested size.
            if(width > height){
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        return inSampleSize;
    }

    public static final int OFFICIAL_FB_ICON_DRAWABLE = R.drawable.ic_facebook_amazon_dark;
    public static final int OFFICIAL_SINAWEIBO_ICON_DRAWABLE = R.drawable.ic_weibo_amazon_dark;
    public static final int OFFICIAL_TWITTER_ICON_DRAWABLE = R.drawable.ic_twitter_amazon_dark;
    public static final int OFFICIAL_GOODREADS_ICON_DRAWABLE = R.drawable.ic_goodreads_amazon_dark;


    /**
     * The flag is plain static state with no synchronisation, so setting it affects every caller
     * in the process.
     */
    public static String TEST_PERF_MODE = "TestPerfMode";
    private static boolean testPerfMode = false;

    public static void setTestPerfMode(boolean mode) {
        testPerfMode = mode;
    }

    public static boolean isTestPerfMode(){
        return testPerfMode;
    }

    /**
     * In test mode the list keeps its scrollbars visible instead of fading them; otherwise the
     * list is untouched.
     */
    public static void prepareForTestPerf(ListView list) {

        if(isTestPerfMode()) {
            Log.w(TAG, "Ignore only if in TestPerfMode: setScrollbarFadingEnabled(false)");
            list.setScrollbarFadingEnabled(false);
        }

    }

    /**
     * Returns true only when a bitmap was decoded and attached. A missing file arrives as
     * FileNotFoundException, is caught as IOException and yields false.
     */
    public static boolean scaleAndAttachBitmapToView(int maxPhotoHeight, int maxPhotoWidth, Uri imageUri, ImageView imageView, ContentResolver cr ){

        boolean result = false;

        try {

            final Bitmap bitmap = SocialPlatformUtils.getCompressedBitmapBoundedByLimits(cr, imageUri, maxPhotoHeight, maxPhotoWidth);

            if (bitmap != null) {

                imageView.setImageBitmap(bitmap);
                Log.d(TAG, "height " + bitmap.getHeight() + " weight " + bitmap.getWidth());

                // The view must sit in a RelativeLayout, or this cast throws. Its current margins
                // are copied onto new params sized exactly to the bitmap.
                RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                RelativeLayout.LayoutParams lpa = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());

                lpa.setMargins(currentParams.leftMargin, currentParams.topMargin, currentParams.rightMargin, currentParams.bottomMargin);
                imageView.setVisibility(View.VISIBLE);
                imageView.setLayoutParams(lpa);
                imageView.setImageBitmap(bitmap);
                result = true;

            } else {
                Log.e(TAG, "Unable to create scaled image bitmap");
            }

        } catch (IOException e) {
            Log.e(TAG, "Unable to load image", e);
        }

        return result;

    }

    public static boolean isValidURL(String url) {


        if(TextUtils.isEmpty(url)){
            return false;
        }

        String regex = "^(https?)://[-a-zA-Z0-9+&@#/%?\\[\\]=()~_'$*|!:,.;]+[-a-zA-Z0-9+&@#/%=~_|]";
        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(url);
        boolean matched = m.matches();

        return matched;
    }

    /**
     * Recycles the bitmap but leaves it set on the view, so the caller should give the view a new
     * image before it draws again.
     */
    public static void clearImage(ImageView view) {

        if(view != null){

            final Drawable pictureDrawable = view.getDrawable();

            if(pictureDrawable instanceof BitmapDrawable){

                final BitmapDrawable bDrawable = (BitmapDrawable) pictureDrawable;
                final Bitmap bitmap = bDrawable.getBitmap();

                if(bitmap != null){

                    bitmap.recycle();
                }

            }

        }

    }

    /**
     * Returns null when the intent has no extras or the key is absent. The intent itself must not
     * be null.
     */
    public static CharSequence getTextFromIntent(Intent intent, String key) {
        CharSequence result = null;

        Bundle inputBundle = intent.getExtras();

        if (inputBundle == null) {
            Log.d(TAG, "Empty bundle in intent: " + intent);
        } else {
            result = inputBundle.getCharSequence(key);
        }

        return result;
    }

    /**
     * Builds an intent with a fixed action, carrying the provider name and a true RESULT_REQUIRED
     * flag.
     */
    static public Intent createLinkIntent(String provider) {
        final Intent i = new Intent("com.amazon.kindle.otter.settings.LinkSocialNetwork");
        i.putExtra("SOCIAL_NW_PROVIDER", provider);
        i.putExtra("RESULT_REQUIRED", true);

        return i;
    }

    public static int characterCountForTwitterPost(String text) {

        int count = 0;

        if(text!=null && !"".equals(text)){

            // The character class matches a single non-ASCII or whitespace character; these
            // characters are counted by the loop and also used as split points.
            final String regEx = "[[^\\p{ASCII}]\\s]";

            Pattern p = Pattern.compile(regEx);

            Matcher m = p.matcher(text);

            while(m.find()){
                count++;
            }

            String[] textList = text.split(regEx);

            for(int i=0; i<textList.length;i++){

                // Splitting on adjacent or leading separators produces empty strings, which this
                // check skips.
                if(textList[i] != null && !textList[i].equals("")){

                    if(isValidURL(textList[i])){

                        //Each URL counts as a fixed 22 characters.
                        count = count + 22;

                    }else{

                        count = count + textList[i].length();

                    }

                }

            }

        }

        return count;
    }


    /**
     * Does nothing if either argument is null. A zero flag hides the keyboard however it was
     * shown.
     */
    public static void dismissKeyboard(Context context, IBinder windowToken) {

        if(context!=null&&windowToken!=null) {

            InputMethodManager inputMgr;
            inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(windowToken, 0);

        }

    }

}
