/*
 * Drives the Twitter, Sina Weibo and Goodreads share screens under Robolectric and checks the
 * counters, dialogs and requests each one produces. Tests open a screen through TestSupport, type
 * into its text field, post, then read the result back from StandInServer through lastPublished or
 * socialPost. The counter text is read through counter and dialogs through assertDialogMessage,
 * which checks the latest one shown. Sina Weibo only runs once chinaEndpoint has put the China
 * endpoint in secure settings, and Goodreads waits in openGoodreads for both link checks to enable
 * their checkboxes. mApp is set before each test and is the context for strings and settings.
 */
package com.amazon.socialplatform.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.socialplatform.ActivityConstants;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.TestMediaProvider;
import com.amazon.socialplatform.TestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The Twitter, Sina Weibo and Goodreads share screens as a user runs them: another app sends the
 * share, the user types and taps Post, and the share service takes the post to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class TwitterWeiboGoodreadsTest {
    private Application mApp;

    @Before
    public void registerDevice() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.registeredDeviceAndServer(mApp);
    }

    /**
     * With a limit of 140, the reserved link leaves 140 - 23 = 117, and the 11 characters of
     * "Lovely park" bring it to 106; the post puts the typed text before the link.
     */
    @Test
    public void twitterPostsALinkWithTheTypedTextAndCountsWhatIsLeft() throws Exception {
        final Activity screen = TestSupport.openShare(TwitterShareActivity.class,
                TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/park"));
        // The link is reserved as 22 characters and a space.
        assertEquals("117", counter(screen));

        text(screen, R.id.shareTwitterText).setText("Lovely park");
        assertEquals("106", counter(screen));

        TestSupport.post(screen);
        assertEquals("Lovely park https://example.com/park",
                lastPublished("twitter").getJSONObject("parameters").getString("status"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twitterOverTheLimitShowsTheTooLongDialogAndPostsNothing() throws Exception {
        final Activity screen = TestSupport.openShare(TwitterShareActivity.class,
                TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Reading in the sun"));
        // 141 characters against the limit of 140 leaves -1, which the counter shows as is.
        text(screen, R.id.shareTwitterText).setText("x".repeat(141));
        assertEquals("-1", counter(screen));

        screen.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertDialogMessage(R.string.post_exceeds_limit_message);
        assertNull(shadowOf(mApp).getNextStartedService());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theTooLongDialogOutlivesARotation() throws Exception {
        // Built through a controller so the activity can be recreated as a rotation would do.
        final ActivityController<TwitterShareActivity> screen = Robolectric.buildActivity(TwitterShareActivity.class,
                TestSupport.send("text/plain").setClass(mApp, TwitterShareActivity.class)).setup();
        // Waits until the screen has finished checking its link status before typing.
        TestSupport.idleUntilLinked(screen.get());
        text(screen.get(), R.id.shareTwitterText).setText("x".repeat(141));
        screen.get().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertDialogMessage(R.string.post_exceeds_limit_message);
    }

    /**
     * A photo tweet sends its image data in mediaParameters; a reader share from the same screen
     * goes to "social_post" with twitter as its target.
     */
    @Test
    public void twitterPhotoShareAndReaderSharePost() throws Exception {
        final Activity photo = TestSupport.openShare(TwitterShareActivity.class,
                TestSupport.send("image/png").putExtra(Intent.EXTRA_STREAM, TestMediaProvider.putPng(mApp, "tweet.png")));
        text(photo, R.id.shareTwitterText).setText("My garden");
        TestSupport.post(photo);
        final JSONObject tweet = lastPublished("twitter");
        assertEquals("My garden", tweet.getJSONObject("parameters").getString("status").trim());
        assertFalse(tweet.getJSONObject("mediaParameters").getJSONObject("media[]").getString("data").isEmpty());

        final Activity reader = TestSupport.openShare(TwitterShareActivity.class, TestSupport.send("text/plain")
                .putExtra("android.intent.extra.rs.IS_READERSHARE", true)
                .putExtra("ReaderShareParams", TestSupport.readerShareParams("It was the best of times")));
        text(reader, R.id.readerShareText).setText("So true");
        TestSupport.post(reader);
        final Map<?, ?> form = socialPost();
        assertEquals("twitter", form.get("target_networks"));
        assertEquals("So true", form.get("note_text"));
        assertEquals("It was the best of times", form.get("highlight_text"));
    }

    @Test
    public void sinaWeiboPostsTextWithItsCounterAndAPhoto() throws Exception {
        // Without this the screen stops at the blocked-location dialog, as the next test shows.
        chinaEndpoint();
        final Activity screen = TestSupport.openShare(SinaWeiboShareActivity.class,
                TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "微博"));
        // Two non-ASCII characters count one each.
        assertEquals("138", counter(screen));
        // Against 140, two characters plus five half-characters make 4.5, shown as 135, so the
        // half counts as a whole character.
        text(screen, R.id.shareSinaWeiboText).setText("读书 good");
        // Two characters, then a space and four ASCII characters at half a character each.
        assertEquals("135", counter(screen));
        TestSupport.post(screen);
        assertEquals("读书 good", lastPublished("weibo").getJSONObject("parameters").getString("status").trim());

        final Activity photo = TestSupport.openShare(SinaWeiboShareActivity.class,
                TestSupport.send("image/png").putExtra(Intent.EXTRA_STREAM, TestMediaProvider.putPng(mApp, "weibo.png")));
        text(photo, R.id.shareSinaWeiboText).setText("有图");
        TestSupport.post(photo);
        // Index 0 is the first "stream" request; the Weibo photo goes there with its status in the
        // query rather than to publishSocialNetworkData.
        final Map<String, Object> upload = StandInServer.received("stream").get(0);
        assertEquals("weibo", upload.get("network"));
        assertTrue(((byte[]) upload.get("bytes")).length > 0);
        assertEquals("有图", ((Map<?, ?>) upload.get("query")).get("status").toString().trim());
    }

    /**
     * Without the China endpoint the screen shows the blocked dialog, stays open until it is
     * confirmed, and never asks the server for its connection status.
     */
    @Test
    public void sinaWeiboIsBlockedWithoutTheChinaEndpoint() {
        final Activity screen = TestSupport.open(SinaWeiboShareActivity.class,
                TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "微博").setClass(mApp, SinaWeiboShareActivity.class));

        final AlertDialog dialog = assertDialogMessage(R.string.sn_blocked_in_location);
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(StandInServer.received("getConnectionStatus").isEmpty());
    }

    @Test
    public void goodreadsCheckboxesFollowTheLinksAndThePostTargetsTheCheckedNetworks() throws Exception {
        // With every network linked both checkboxes start checked, and the post names goodreads
        // first, then each checked network.
        final Activity linked = openGoodreads(TestSupport.readerShareParams("It was the best of times"));
        assertTrue(checkbox(linked, R.id.fb_share_checkbox).isChecked());
        assertTrue(checkbox(linked, R.id.tw_share_checkbox).isChecked());
        text(linked, R.id.readerShareText).setText("So true");
        TestSupport.post(linked);
        final Map<?, ?> form = socialPost();
        assertEquals("goodreads,facebook,twitter", form.get("target_networks"));
        assertEquals("So true", form.get("note_text"));
        assertEquals("/kca/profile:goodreads/42", StandInServer.received("goodreadsProfile").get(0).get("path"));

        // Unlinking Facebook for Goodreads and unlinking Twitter leaves both checkboxes unchecked.
        StandInServer.setLinked("goodreads:facebook", false);
        StandInServer.setLinked("twitter", false);
        final Activity unlinked = openGoodreads(TestSupport.readerShareParams("It was the best of times"));
        assertFalse(checkbox(unlinked, R.id.fb_share_checkbox).isChecked());
        assertFalse(checkbox(unlinked, R.id.tw_share_checkbox).isChecked());
    }

    @Test
    public void goodreadsEmptyNoteShowsItsErrorAndPostsNothing() {
        final Activity screen = openGoodreads(TestSupport.readerShareParams(null));
        screen.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertDialogMessage(R.string.reader_share_note_empty_message);
        assertNull(shadowOf(mApp).getNextStartedService());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void goodreadsWithoutReaderShareParamsShowsItsErrorAndCloses() throws Exception {
        final Activity screen = TestSupport.open(GoodreadsShareActivity.class, new Intent(mApp, GoodreadsShareActivity.class));
        // The Facebook and Twitter link checks report back to the screen without crashing it.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits for the one status request and for the AsyncTask pool to drain, so every
        // background check has finished before the main looper delivers its results.
        TestSupport.idleUntil(() -> StandInServer.received("getConnectionStatus").size() == 1
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // The error dialog is identified by its title rather than its message.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.sn_gr_account_error_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(StandInServer.received("social_post").isEmpty());
    }

    /** Opens the Goodreads screen as a reader app does and waits until both checkboxes are set. */
    private Activity openGoodreads(final HashMap<String, String> params) {
        final Activity screen = TestSupport.open(GoodreadsShareActivity.class,
                new Intent(mApp, GoodreadsShareActivity.class).putExtra("ReaderShareParams", params));
        // A checkbox is enabled once its link check has answered, so waiting on both means both
        // checks are done.
        TestSupport.idleUntil(() -> checkbox(screen, R.id.fb_share_checkbox).isEnabled()
                && checkbox(screen, R.id.tw_share_checkbox).isEnabled());
        return screen;
    }

    private void chinaEndpoint() {
        Settings.Secure.putString(mApp.getContentResolver(), "com.amazon.kindle.otter.snds.endpoint",
                ActivityConstants.SNDS_ENDPOINT_CN);
    }

    private static JSONObject lastPublished(final String network) throws Exception {
        // Fails if the last request went to another network; with no requests at all, get(-1)
        // throws.
        final List<Map<String, Object>> posts = StandInServer.received("publishSocialNetworkData");
        assertEquals(network, posts.get(posts.size() - 1).get("network"));
        return TestSupport.lastPublished();
    }

    private static Map<?, ?> socialPost() {
        // Exactly one reader-share form must have been posted during the test.
        final List<Map<String, Object>> posts = StandInServer.received("social_post");
        assertEquals(1, posts.size());
        return (Map<?, ?>) posts.get(0).get("form");
    }

    private AlertDialog assertDialogMessage(final int message) {
        // Takes the most recent dialog of any kind and casts it, so a non-alert dialog there makes
        // this throw.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static String counter(final Activity screen) {
        return ((TextView) screen.findViewById(R.id.message_length_label)).getText().toString();
    }

    private static EditText text(final Activity screen, final int id) {
        return (EditText) screen.findViewById(id);
    }

    private static CheckBox checkbox(final Activity screen, final int id) {
        return (CheckBox) screen.findViewById(id);
    }
}
