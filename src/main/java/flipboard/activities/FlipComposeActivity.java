/*
 * Runs the screen where the user writes a short message, optionally attaches a gallery or camera
 * image, and posts it to a target magazine. onCreate finds the views, wires listeners, and
 * resolves targetMagazine from the "remoteId" extra, either directly or from an async community
 * list; the screen finishes if none is found. Attaching an image goes through pickImage, which
 * builds a chooser and stores a camera file URI in cameraImageUri. handleResult then uploads the
 * chosen image and keeps its id in attachedImageIds for submitFlip. enterEditMode and
 * restoreLayout switch between the image-preview and plain text layouts, and savedY carries the
 * container's position from one to the other.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import app.common.AndroidExtensionsKt;
import app.common.ColorUtils;
import app.common.ViewUtils;

import resources.R;

import actions.CrashLogger;
import actions.SocialActions;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent;

import flipboard.gui.FLEditText;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TriangleView;
import flipboard.gui.section.AttributionTextBuilder;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;

import java.io.File;
import java.util.List;

import kotlin.Pair;

import observers.ObserverAdapter;
import androidx.core.content.res.ResourcesCompat;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

public class FlipComposeActivity extends FlipboardActivity {

    /**
     * Static, so the value is shared by every instance; onCreate sets it from the edit text's line
     * height before onComposeTextChanged uses it to size textHeightView.
     */
    private static int lineHeight;
    /**
     * Set by pickImage to the FileProvider URI that the camera writes to, or by handleResult to
     * the gallery URI; handleResult uploads whichever it holds.
     */
    Uri cameraImageUri = null;
    private FLTextView postButton;
    private FLTextView titleView;
    private FLEditText composeEditText;
    private LinearLayout composeContainer;
    private View textHeightView;
    private FLMediaView mediaPreview;
    RelativeLayout actionButtons;
    LinearLayout altActionButtons;
    View rootView;
    /**
     * Container Y captured by enterEditMode before it moves the container to 0, so restoreLayout
     * can put it back; until enterEditMode runs it holds 0.
     */
    private float savedY;
    /**
     * Single-slot holder for the avatar URL; it stays null when the user has no "flipboard"
     * account.
     */
    private String[] avatarUrls = new String[1];
    /**
     * Single slot for the uploaded image id, filled by the upload callback in handleResult and
     * read by sendFlip; with no image attached, sendFlip passes the initial element.
     */
    String[] attachedImageIds = new String[]{""};
    /**
     * Resolved in onCreate, synchronously or inside the community-list callback, and read by
     * submitFlip and openMagazineWebView.
     */
    private Magazine targetMagazine;

    @Override
    public String getScreenName() {
        return "flip_compose";
    }

    /**
     * Shows an error, logs an IllegalStateException and closes the screen when the magazine lookup
     * found nothing; it does nothing once targetMagazine is set.
     */
    private void finishIfNoMagazine() {
        if (targetMagazine == null) {
            getSharePanel().showError(getResources().getString(R.string.target_magazine_null));
            CrashLogger.logException(new IllegalStateException("Magazine null in flip compose"), null);
            finish();
        }
    }

    /**
     * Greys the post button: theme text color, no background, and not clickable.
     */
    private void disablePostButton() {
        postButton.setTextColor(AndroidExtensionsKt.getThemeValue(this, R.attr.toc_post_button_text_color));
        postButton.setBackground(null);
        postButton.setEnabled(false);
    }

    /**
     * Re-enables the post button with a gray flat background and white text, reversing
     * disablePostButton.
     */
    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(R.drawable.button_gray_flat_grey_highlight);
        postButton.setTextColor(ContextCompat.getColor(FlipComposeActivity.this, R.color.white));
    }

    /**
     * Hands the magazine, the image id from attachedImageIds and the message text to
     * SocialActions.inviteContributor.
     */
    private void sendFlip(Magazine magazine, String message) {
        SocialActions.inviteContributor(this, magazine, attachedImageIds[0], message);
    }

    /**
     * Handles two request codes: 8282 comes from the image chooser started in pickImage, and 4860
     * from the web view started in openMagazineWebView.
     */
    private void handleResult(int requestCode, int resultCode, Intent data) {
        // Runs before the result-code check, so the read/write grants pickImage gave to camera
        // apps are revoked even when the user cancels.
        if (requestCode == 8282) {
            getApplicationContext().revokeUriPermission(cameraImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Neither branch below runs on a cancelled or failed result.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 8282) {
            // A gallery pick returns its URI in the intent data; a camera capture returns no data
            // and relies on cameraImageUri, which pickImage set as EXTRA_OUTPUT. If neither is
            // present, nothing is uploaded.
            if (data != null && data.getData() != null) {
                // Gallery image choose
                cameraImageUri = data.getData();
            } else if (cameraImageUri == null) {
                // Camera image choose but not yet taken
                return;
            }
            // The progress dialog stays up until the upload emits a result or an error, and both
            // callbacks dismiss it.
            createProgressOptions().show();
            // Upload results are observed on the main thread so the callback can touch
            // mediaPreview; on success the image id goes into attachedImageIds and the returned
            // bitmap into the preview.
            FlipboardManager.getSharedInstance().getFlapClient().uploadImage(this, cameraImageUri, 1024).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Pair<String, Bitmap>>() {
                @Override
                public void accept(Pair<String, Bitmap> pair) {
                    String imageId = pair.getFirst();
                    Bitmap imageBitmap = pair.getSecond();
                    attachedImageIds[0] = imageId;
                    mediaPreview.setVisibility(View.VISIBLE);
                    mediaPreview.setBitmap(imageBitmap);
                    dismissProgressDialog();
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) {
                    LOG.errorException(error);
                    dismissProgressDialog();
                }
            }).subscribe(new ObserverAdapter<Pair<String, Bitmap>>());
            // Runs right after subscribing and does not wait for the upload, so the layout
            // switches to preview mode while the progress dialog is still showing.
            enterEditMode();
        } else if (requestCode == 4860) {
            // A finished web view result closes this screen too and reports RESULT_OK to its
            // caller.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Restores the default layout, without an attached image preview.
     */
    private void restoreLayout() {
        // Goes back to resizing the window for the keyboard; enterEditMode switches it to panning.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mediaPreview.setVisibility(View.GONE);
        mediaPreview.setDrawable(null);
        // Uses the Y that enterEditMode saved; calling this without a prior enterEditMode moves
        // the container to 0.
        composeContainer.setY(savedY);
        composeEditText.setHint(R.string.hint_compose_hidden);
        composeEditText.setTextSize(25f);
        composeEditText.setHintTextColor(AndroidExtensionsKt.getThemeValue(this, R.attr.toc_post_button_text_color));
        composeEditText.setTextColor(AndroidExtensionsKt.getThemeValue(this, R.attr.main_text_color));
        titleView.setTextColor(AndroidExtensionsKt.getThemeValue(this, R.attr.main_text_color));
        textHeightView.setVisibility(View.VISIBLE);
        // The main action row comes back only without focus, because while the text field is
        // focused animateActionButtons shows the alternate row instead.
        if (!composeEditText.hasFocus()) {
            actionButtons.setVisibility(View.VISIBLE);
        }
        altActionButtons.setVisibility(View.GONE);
        // Re-disables posting only when there is no text, since enterEditMode enabled the button
        // for an image-only post.
        if (composeEditText.getText().length() == 0) {
            disablePostButton();
        }
    }

    /**
     * Moves the compose container down by 10% of the display height; for example, a 1920 px
     * display gives Y = 192.
     */
    private void positionComposeBox() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float heightPixels = (float) (metrics.heightPixels * 0.1);
        LinearLayout flipComposeContainer = (LinearLayout) findViewById(R.id.flip_compose_container);
        flipComposeContainer.setY(heightPixels);
    }

    /**
     * Switches to the layout that shows the attached image preview above the text.
     */
    private void enterEditMode() {
        // Panning instead of resizing keeps the image preview from being squeezed when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Must be read before setY(0) below, otherwise restoreLayout would restore 0.
        savedY = composeContainer.getY();
        mediaPreview.setVisibility(View.VISIBLE);
        // onBackPressed treats a container Y of 0 as the sign that edit mode is active.
        composeContainer.setY(0);
        composeEditText.setHint(R.string.hint_compose_edit_mode);
        composeEditText.setTextSize(15f);
        composeEditText.setHintTextColor(ContextCompat.getColor(this, R.color.gray_light_transparent));
        composeEditText.setTextColor(ContextCompat.getColor(this, R.color.white_opacity60));
        titleView.setTextColor(ContextCompat.getColor(this, R.color.white_opacity_basic));
        textHeightView.setVisibility(View.GONE);
        actionButtons.setVisibility(View.GONE);
        altActionButtons.setVisibility(View.GONE);
        // Posting is enabled here even with empty text, so an image alone can be posted.
        enablePostButton();
    }

    /**
     * Animate the action row in/out depending on whether or not the keyboard is shown
     */
    public void animateActionButtons(boolean isShowingKeyboard) {
        // In edit mode, where the preview is shown, both rows stay as enterEditMode left them and
        // nothing animates.
        if (mediaPreview.getVisibility() == View.VISIBLE) {
            return;
        }
        ViewGroup animatedGroup;
        // Focus on the text field is treated as the keyboard being up: the alternate row is faded
        // in from alpha 0, otherwise the main row is.
        if (isShowingKeyboard) {
            actionButtons.setVisibility(View.GONE);
            altActionButtons.setVisibility(View.VISIBLE);
            altActionButtons.setAlpha(0f);
            animatedGroup = altActionButtons;
        } else {
            actionButtons.setVisibility(View.VISIBLE);
            altActionButtons.setVisibility(View.GONE);
            actionButtons.setAlpha(0f);
            animatedGroup = actionButtons;
        }
        // Fades the chosen row to full opacity over 300 ms after a 100 ms delay, decelerating,
        // using a hardware layer during the animation.
        ViewCompat.animate(animatedGroup).
                alpha(1f).setStartDelay(100L).setDuration(300L).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Converts the root view height from pixels to dp; for example 1800 px at density
                // 3 gives 600 dp. At 600 dp or more the main row is shown again and the alternate
                // row hidden, even after a keyboard-shown animation.
                float heightPercent = rootView.getHeight() / getResources().getDisplayMetrics().density;
                if (heightPercent >= 600) {
                    actionButtons.setVisibility(View.VISIBLE);
                    altActionButtons.setVisibility(View.GONE);
                }
            }
        }).setInterpolator(new DecelerateInterpolator()).withLayer().start();
    }

    /**
     * Called after each text change: the post button follows whether any text exists, and the
     * spacer view grows with the line count.
     */
    public void onComposeTextChanged() {
        if (composeEditText.getText().length() > 0) {
            enablePostButton();
        } else {
            disablePostButton();
        }
        // For example, with a line height of 40 px and 3 lines, the spacer becomes 120 px tall.
        int height = lineHeight * composeEditText.getLineCount();
        int lineCount = composeEditText.getLineCount();
        // The height is only set for 2 to 4 lines; with 1 line or 5 or more lines the spacer keeps
        // its last height.
        if (lineCount > 1 && lineCount < 5) {
            textHeightView.getLayoutParams().height = height;
            textHeightView.requestLayout();
        }
    }

    /**
     * Posts the current text to targetMagazine, then logs a flip usage event.
     */
    void submitFlip() {
        String description = composeEditText.getText().toString();
        sendFlip(targetMagazine, description);
        // The event records whether the magazine is public or private, how many magazines the user
        // has, and this screen as the navigation source.
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, targetMagazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.number_items, FlipboardManager.getSharedInstance().getUser().getAllMagazines().size())
                .set(UsageEvent.CommonEventData.nav_from, "flip_compose")
                .submit(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both image chooser results and web view results are routed through handleResult.
        handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A container Y of 0 (edit mode) or a hidden main action row means the layout is not in
        // its default state, so it is restored before the default back handling runs.
        if (composeContainer.getY() == 0 || actionButtons.getVisibility() == View.GONE) {
            restoreLayout();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flip_compose);

        postButton = (FLTextView) findViewById(R.id.confirm_compose_post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFlip();
            }
        });

        ImageView avatarImage = (ImageView) findViewById(R.id.compose_avatar);
        titleView = (FLTextView) findViewById(R.id.activity_title_compose);
        composeEditText = (FLEditText) findViewById(R.id.compose_edit_text);
        composeContainer = (LinearLayout) findViewById(R.id.flip_compose_container);
        textHeightView = findViewById(R.id.text_height_view);
        mediaPreview = (FLMediaView) findViewById(R.id.media_preview);
        actionButtons = (RelativeLayout) findViewById(R.id.flip_compose_action_buttons);
        FrameLayout attachImageButton = (FLMediaView) findViewById(R.id.action_attach_icon_container);
        FrameLayout attachImageButtonAlt = (FLMediaView) findViewById(R.id.action_attach_icon_container_alt);
        altActionButtons = (LinearLayout) findViewById(R.id.flip_compose_action_buttons_alt);
        FrameLayout openMagazineButton = (FLMediaView) findViewById(R.id.action_open_magazine_container);
        FrameLayout openMagazineButtonAlt = (FLMediaView) findViewById(R.id.action_open_magazine_container_alt);
        TriangleView closeKeyboard = (TriangleView) findViewById(R.id.close_keyboard_icon);
        rootView = findViewById(R.id.flip_compose_root_view);

        findViewById(R.id.attach_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        findViewById(R.id.attach_image_button_alt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        findViewById(R.id.open_magazine_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMagazineWebView();
            }
        });

        findViewById(R.id.open_magazine_button_alt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMagazineWebView();
            }
        });

        // Each text change recomputes the post button state and the spacer height.
        RxTextView.afterTextChangeEvents(composeEditText).subscribe(new Consumer<TextViewAfterTextChangeEvent>() {
            @Override
            public void accept(TextViewAfterTextChangeEvent event) {
                onComposeTextChanged();
            }
        });

        // Focus gained or lost drives which action row is shown.
        RxView.focusChanges(composeEditText).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isVisible) {
                animateActionButtons(isVisible);
            }
        });

        User2 user = FlipboardManager.getSharedInstance().getUser();

        // The avatar URL and title both come from the user's "flipboard" account; without that
        // account the title keeps its layout text.
        Account account = user.findAccount("flipboard");
        if (account != null) {
            avatarUrls[0] = account.getAvatarUrl();
        }
        if (avatarImage != null) {
            ImageLoader.newBuilder(this).circleCrop().load(avatarUrls[0]).placeholder(R.drawable.image_placeholder).into(avatarImage);
        }
        if (account != null && account.getName() != null) {
            titleView.setText(account.getName());
        }
        // Must be set before any text change relies on the static lineHeight.
        lineHeight = composeEditText.getLineHeight();
        positionComposeBox();
        // Places a gradient of 8 steps of 5% black, anchored at the top, over the image preview.
        mediaPreview.setForeground(AttributionTextBuilder.createGradient(
                ContextCompat.getColor(this, R.color.black_opacity5), 8, Gravity.TOP));
        // The four action button backgrounds are tinted with the theme's icon color; the alternate
        // buttons use a different background drawable.
        int actionColor = AndroidExtensionsKt.getThemeValue(this, R.attr.toc_item_icon_color);
        attachImageButtonAlt.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_background_alt, null), actionColor));
        attachImageButton.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_background, null), actionColor));
        openMagazineButtonAlt.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_background_alt, null), actionColor));
        openMagazineButton.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.action_background, null), actionColor));
        closeKeyboard.setColor(ContextCompat.getColor(this, R.color.close_keyboard_icon_color));
        final String remoteId = getIntent().getStringExtra("remoteId");
        Section section = user.findSectionByRemoteId(remoteId);
        // For a section that is a magazine, the target is looked up in the fetched community list;
        // otherwise it comes from the user's own magazines.
        boolean sectionExistsAndIsMagazine = section != null && section.isMagazine();
        if (sectionExistsAndIsMagazine) {
            FlipboardManager.getSharedInstance().getFlapClient().getCommunities()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() {
                            finishIfNoMagazine();
                        }
                    }).subscribe(new ObserverAdapter<List<Magazine>>() {
                @Override
                public void onNext(List<Magazine> magazines) {
                    // Both ids are compared with an "auth/" prefix added when missing, so "abc"
                    // matches "auth/abc"; the first match wins.
                    String magazineRemoteIdToFind = remoteId;
                    if (!magazineRemoteIdToFind.startsWith("auth/")) {
                        magazineRemoteIdToFind = "auth/" + magazineRemoteIdToFind;
                    }
                    for (Magazine magazine : magazines) {
                        String magazineRemoteId = magazine.remoteid;
                        if (!magazineRemoteId.startsWith("auth/")) {
                            magazineRemoteId = "auth/" + magazineRemoteId;
                        }
                        if (magazineRemoteId.equals(magazineRemoteIdToFind)) {
                            targetMagazine = magazine;
                            break;
                        }
                    }
                }
            });
        } else {
            // Synchronous lookup; a null result closes the screen right away.
            targetMagazine = user.findMagazineByRemoteId(remoteId);
            finishIfNoMagazine();
        }
    }

    /**
     * Opens the magazine in WebViewActivity with request code 4860; its OK result is handled by
     * handleResult, which closes this screen.
     */
    public void openMagazineWebView() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("remoteId", targetMagazine.remoteid);
        startActivityForResult(intent, 4860);
    }

    /**
     * Hides the keyboard and switches to edit mode, then launches the image chooser 100 ms later
     * from a posted runnable.
     */
    public void pickImage() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(composeEditText.getWindowToken(), 0);
        enterEditMode();
        composeEditText.clearFocus();
        // The Handler binds to the current thread's looper, so the delayed runnable runs on the UI
        // thread after restoreLayout below has already run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera output file gets a millisecond timestamp name in
                // "flip_compose_images"; if it cannot be created, no chooser is launched at all.
                File photoFile = ViewUtils.createFile(getApplicationContext(),
                        "flip_compose_images", System.currentTimeMillis() + ".jpg");
                if (photoFile != null) {
                    String authority = getApplicationContext().getResources().getString(R.string.file_provider_authority);
                    // Keeps the URI in cameraImageUri so handleResult can upload the photo when
                    // the camera returns no data.
                    cameraImageUri = FileProvider.getUriForFile(getApplicationContext(), authority, photoFile);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // Each app that can handle the capture intent gets read/write access to the
                    // URI, because the camera app writes the photo into it; handleResult revokes
                    // these grants.
                    List<ResolveInfo> chooserResolvers = getApplicationContext().getPackageManager()
                            .queryIntentActivities(intentCamera, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolver : chooserResolvers) {
                        String packageName = resolver.activityInfo.packageName;
                        getApplicationContext().grantUriPermission(packageName, cameraImageUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // The chooser offers gallery apps for any image type, with the camera intent
                    // added as an extra initial option.
                    Intent chooserIntent = Intent.createChooser(intent,
                            getResources().getString(R.string.image_picker_chooser_title));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
                    actionButtons.setVisibility(View.VISIBLE);
                    startActivityForResult(chooserIntent, 8282);
                }
            }
        }, 100);

        // Runs synchronously, before the delayed chooser appears, so it undoes the enterEditMode
        // call above.
        restoreLayout();
    }

}
