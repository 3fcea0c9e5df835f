/*
 * Activity that shares a message, or an image with a message, through the network whose button is
 * clicked. onCreate reads and checks the SocialSettings and share extras, then maps each button's
 * view id to its SocialAPI wrapper. onShareClick looks up the wrapper and either shares at once or
 * authenticates first, passing a PostAuthAction that shares and then finishes. shareData reads the
 * extras again and decodes the image file into a Bitmap. onActivityResult passes results on to the
 * Facebook wrapper.
 */
package ua.a5.socialapi.share.activities;

import static ua.a5.socialapi.constants.SocialApiConst.ErrorMessages.INVALID_SOCIAL_SETTINGS;
import static ua.a5.socialapi.constants.SocialApiConst.Intents.SHARE_ACTION_EXTRA;
import static ua.a5.socialapi.constants.SocialApiConst.Intents.SHARE_IMAGE_FILE_EXTRA;
import static ua.a5.socialapi.constants.SocialApiConst.Intents.SHARE_MESSAGE_EXTRA;
import static ua.a5.socialapi.constants.SocialApiConst.Intents.SOCIAL_SETTINGS_EXTRA;
import static ua.a5.socialapi.constants.SocialApiConst.ShareAction.SHARE_IMAGE_AND_MESSAGE;
import static ua.a5.socialapi.constants.SocialApiConst.ShareAction.SHARE_MESSAGE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.example.cocialapi.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ua.a5.socialapi.api.EmailAPI;
import ua.a5.socialapi.api.FacebookAPI;
import ua.a5.socialapi.api.SocialAPI;
import ua.a5.socialapi.api.TwitterAPI;
import ua.a5.socialapi.api.VkAPI;
import ua.a5.socialapi.data.SocialSettings;
import ua.a5.socialapi.utils.exceptions.RuntimeFileNotFoundException;

public final class AcShare extends Activity {

    /**
     * Keys are the R.id values of the share buttons. A click from a view with no entry is ignored.
     */
    private Map<Integer, SocialAPI> socialApiMap = new HashMap<Integer, SocialAPI>();
    private FacebookAPI facebookApi;
    private SocialSettings socialSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_share);
        Intent intent = getIntent();
        socialSettings = (SocialSettings) intent
                .getSerializableExtra(SOCIAL_SETTINGS_EXTRA);
        // Missing or incomplete settings stop onCreate with a RuntimeException before any wrapper
        // is built.
        if (socialSettings == null || socialSettings.isInvalid()) {
            throw new RuntimeException(INVALID_SOCIAL_SETTINGS);
        }
        // Action codes other than the two known ones skip validation. shareData later ignores them
        // as well.
        int shareAction = intent.getIntExtra(SHARE_ACTION_EXTRA,
                SHARE_MESSAGE);
        switch (shareAction) {
            case SHARE_MESSAGE:
                validateMessage(intent
                        .getStringExtra(SHARE_MESSAGE_EXTRA));
                break;
            case SHARE_IMAGE_AND_MESSAGE:
                validateMessage(intent.getStringExtra(SHARE_MESSAGE_EXTRA));
                validateImageFile((File) intent
                        .getSerializableExtra(SHARE_IMAGE_FILE_EXTRA));
                break;
            default:
                break;
        }
        // finish() inside a validator does not return from onCreate, so the map is built even when
        // validation failed.
        fillSocialApiMap();
    }

    private void validateImageFile(File imageFile) {
        if (imageFile == null || !imageFile.exists()) {
            Toast.makeText(this, R.string.not_information_for_share,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void validateMessage(String message) {
        // A whitespace-only message counts as missing.
        if (message == null || message.trim().equals("")) {
            Toast.makeText(this, R.string.not_information_for_share,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Builds one wrapper per button. The Facebook wrapper is also kept in a field because
     * onActivityResult must reach it. The VkAPI constructor may already restore a saved session.
     */
    private void fillSocialApiMap() {
        socialApiMap.put(
                R.id.twitterButton,
                new TwitterAPI(this, socialSettings.twitterConsumerKey,
                        socialSettings.twitterConsumerSecret,
                        socialSettings.twitterCallbackUrl));
        facebookApi = new FacebookAPI(this, socialSettings.facebookAppId);
        socialApiMap.put(R.id.facebookButton, facebookApi);
        socialApiMap.put(
                R.id.vkButton,
                new VkAPI(this, socialSettings.vkAppId,
                        socialSettings.vkSecretKey));
        socialApiMap.put(R.id.emailButton, new EmailAPI(this));
    }

    public void onShareClick(View view) {
        final SocialAPI socialAPI = socialApiMap.get(view.getId());
        if (socialAPI != null) {
            try {
                // Without a session, sharing is deferred to the callback that runs after login.
                // finish() is also deferred, so the activity stays open while the login UI is
                // shown.
                if (!socialAPI.isAuth()) {
                    socialAPI.authenticate(new SocialAPI.PostAuthAction() {

                        @Override
                        public void doAction() {
                            // getIntent() is read when the callback runs, so the same extras are
                            // shared after login.
                            shareData(socialAPI, getIntent());
                            finish();
                        }
                    });
                } else {
                    shareData(socialAPI, getIntent());
                    finish();
                }
            } catch (RuntimeFileNotFoundException e) {
                Toast.makeText(this, R.string.share_fail, Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
    }

    private void shareData(SocialAPI socialAPI, Intent dataIntent) {
        int shareAction = dataIntent.getIntExtra(SHARE_ACTION_EXTRA,
                SHARE_MESSAGE);
        switch (shareAction) {
            case SHARE_MESSAGE:
                socialAPI.shareMessage(dataIntent
                        .getStringExtra(SHARE_MESSAGE_EXTRA));
                break;
            case SHARE_IMAGE_AND_MESSAGE:
                // The file is opened again at click time, so a file removed after validation
                // raises RuntimeFileNotFoundException, which onShareClick catches.
                File imageFile = (File) dataIntent
                        .getSerializableExtra(SHARE_IMAGE_FILE_EXTRA);
                Bitmap image = null;
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(imageFile));
                    // decodeStream returns null when the bytes are not a decodable image, and that
                    // null is passed on to the wrapper.
                    image = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (FileNotFoundException e) {
                    throw new RuntimeFileNotFoundException(e);
                } catch (IOException e) {
                    // The image is read; only closing its file failed.
                }
                socialAPI.shareImageAndMessage(
                        dataIntent.getStringExtra(SHARE_MESSAGE_EXTRA), image);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
        super.onActivityResult(requestCode, resultCode, extra);
        // facebookApi is set in fillSocialApiMap at the end of onCreate, before any result can
        // arrive from a login it started.
        facebookApi.authorizeCallback(requestCode, resultCode, extra);
    }
}
