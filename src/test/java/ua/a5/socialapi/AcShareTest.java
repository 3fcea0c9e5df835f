/*
 * Drives the sharing screen for each target: e-mail has to start a chooser, while Twitter,
 * Facebook and VK sign in and post to a StandInServer, which records each post's network, text and
 * picture. Each test starts its own server and writes an 8×8 bitmap to a file to serve as the
 * shared image. intent() builds the share intent from AppManager and adds the action, message and
 * image extras that AcShare reads. Further tests cover refusals: a blank message, a deleted image,
 * an API used before sign-in, and a factory given empty settings.
 */
package ua.a5.socialapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.StrictMode;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.StandInServer;
import ua.a5.antichess.AppManager;
import ua.a5.antichess.AppTest;
import ua.a5.antichess.utils.StorageUtils;
import ua.a5.socialapi.api.FacebookAPI;
import ua.a5.socialapi.api.SocialAPI;
import ua.a5.socialapi.api.SocialAPIFactory;
import ua.a5.socialapi.api.SocialAPIType;
import ua.a5.socialapi.api.TwitterAPI;
import ua.a5.socialapi.api.VkAPI;
import ua.a5.socialapi.data.SocialSettings;
import ua.a5.socialapi.share.activities.AcShare;
import ua.a5.socialapi.utils.exceptions.AuthenticateException;

import com.example.cocialapi.R;

public class AcShareTest extends AppTest {
    /**
     * At 17 characters this fits in one tweet, so each share yields exactly one post.
     */
    private static final String MESSAGE = "My antichess game";
    private StandInServer server;
    private File image;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // Recreated before each test, so a test that deletes it does not affect the others.
        image = StorageUtils.writeBitmapToFile(context(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "board");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent intent(String message) {
        AppManager.getInstance().saveContext(context());
        // The intent from createShareIntent also carries the SOCIAL_SETTINGS_EXTRA that the
        // factory test reads back.
        return AppManager.getInstance().createShareIntent()
                .putExtra("SHARE_ACTION_EXTRA", 1)
                .putExtra("SHARE_MESSAGE_EXTRA", message)
                .putExtra("SHARE_IMAGE_FILE_EXTRA", image);
    }

    private AcShare share(int button, String message) {
        // setup() runs the activity through create, start and resume. settle() after the click
        // lets the network work and the toast finish before anything is asserted.
        AcShare screen = Robolectric.buildActivity(AcShare.class, intent(message)).setup().get();
        screen.findViewById(button).performClick();
        settle();
        return screen;
    }

    /**
     * count is the server's running total of posts, so the newest post is at count - 1; sharing
     * twice expects 1 and then 2.
     */
    private void assertPosted(String network, String text, int count) {
        assertEquals(count, server.posts.size());
        StandInServer.Post post = server.posts.get(count - 1);
        assertEquals(network, post.network);
        assertEquals(text, post.text);
        assertNotNull(post.picture);
        assertTrue(post.picture.length > 0);
        assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eMailStartsAChooserWithTheTextAndTheImage() throws Exception {
        // As on a device, a file: address that leaves the app stops the share.
        StrictMode.enableDeathOnFileUriExposure();
        AcShare screen = share(R.id.emailButton, MESSAGE);
        StrictMode.disableDeathOnFileUriExposure();
        // An empty log for the SocialAPI tag means the share logged no error.
        assertTrue(ShadowLog.getLogsForTag("SocialAPI").isEmpty());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MESSAGE, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a Uri that the content resolver can open, and the file behind it must
        // have a non-zero size.
        assertTrue(context().getContentResolver().openFileDescriptor(stream, "r").getStatSize() > 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twitterSignsInOnceAndTweetsTheImage() {
        share(R.id.twitterButton, MESSAGE);
        assertPosted("twitter", MESSAGE, 1);
        share(R.id.twitterButton, MESSAGE);
        assertPosted("twitter", MESSAGE, 2);
    }

    @Test
    public void aLongTweetGoesOutLastPartFirstWithTheImageOnTheFirstPart() {
        StringBuilder text = new StringBuilder();
        // Thirty words, word0 to word29, make 199 characters after the trim (ten of 6 characters
        // and twenty of 7, minus the final space). That is over 140, so the text must be split
        // into two posts.
        for (int i = 0; i < 30; i++) text.append("word").append(i).append(' ');
        share(R.id.twitterButton, text.toString());
        assertEquals(2, server.posts.size());
        assertNull(server.posts.get(0).picture);
        assertTrue(server.posts.get(1).text.length() <= 140);
        // The second post received holds the opening part, of at most 140 characters and with the
        // picture. Appending the first post received to it must give back the whole text with no
        // characters lost.
        assertEquals(text.toString().trim(), server.posts.get(1).text + server.posts.get(0).text);
        assertNotNull(server.posts.get(1).picture);
    }

    @Test
    public void facebookSignsInOnceAndPostsThePhoto() {
        share(R.id.facebookButton, MESSAGE);
        assertPosted("facebook", MESSAGE, 1);
        share(R.id.facebookButton, MESSAGE);
        assertPosted("facebook", MESSAGE, 2);
    }

    @Test
    public void vkSignsInThroughTheRedirectAndPostsThePhoto() throws Exception {
        share(R.id.vkButton, MESSAGE);
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.vk_auth_web_view);
        // The dialog's WebView loaded the server's authorize page. That page is fetched here
        // without following redirects, so its Location header, which holds the redirect carrying
        // the token, can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // Handing the redirect address to onPageStarted does what a browser would do when it
        // reached it: the VK sign-in reads the token and user id from it.
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
        settle();
        assertPosted("vk", MESSAGE, 1);
        share(R.id.vkButton, MESSAGE);
        assertPosted("vk", MESSAGE, 2);
    }

    @Test
    public void aBlankMessageIsRefused() {
        // A message of spaces only is refused as soon as the screen is set up, without any button
        // being pressed.
        AcShare screen = Robolectric.buildActivity(AcShare.class, intent("  ")).setup().get();
        assertEquals("There is nothing to share.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMissingImageFileFailsTheShare() {
        AcShare screen = Robolectric.buildActivity(AcShare.class, intent(MESSAGE)).setup().get();
        // The file is deleted after the screen exists, so the failure has to come at click time,
        // not at setup.
        image.delete();
        screen.findViewById(R.id.emailButton).performClick();
        assertEquals("Sharing failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anApiThatIsNotSignedInRefusesToShare() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SocialAPI[] apis = {new TwitterAPI(activity, "key", "secret", "cb"), new FacebookAPI(activity, "app"),
                new VkAPI(activity, "app", "secret")};
        for (SocialAPI api : apis) {
            assertFalse(api.isAuth());
            try {
                api.shareMessage(MESSAGE);
                // This is reached only if shareMessage returns. Throwing AuthenticateException is
                // the expected result.
                fail(api + " shared without signing in");
            } catch (AuthenticateException expected) {
            }
        }
    }

    @Test
    public void theFactoryGivesAnApiOnlyForSettingsThatAreSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SocialSettings settings = (SocialSettings) intent(MESSAGE).getSerializableExtra("SOCIAL_SETTINGS_EXTRA");
        SocialAPIFactory factory = new SocialAPIFactory(settings);
        // The settings from the share intent set every network, so every type must give an API.
        // Empty SocialSettings give null for the three networks, while EMAIL needs no settings.
        for (SocialAPIType type : SocialAPIType.values()) assertNotNull(factory.createSocialAPI(activity, type));
        factory = new SocialAPIFactory(new SocialSettings());
        assertNull(factory.createSocialAPI(activity, SocialAPIType.TWITTER));
        assertNull(factory.createSocialAPI(activity, SocialAPIType.FACEBOOK));
        assertNull(factory.createSocialAPI(activity, SocialAPIType.VK));
        assertNotNull(factory.createSocialAPI(activity, SocialAPIType.EMAIL));
    }
}
