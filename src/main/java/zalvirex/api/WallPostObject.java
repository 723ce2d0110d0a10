/*
 * Builds one reusable vertical view for a post body and rebinds it through setPost each time the
 * row is reused. build creates the children once (text, image, link button, preview row) and hides
 * all but the text. setPost hides them again and then shows only those the post's fields call for.
 * spanText turns #tags and @mentions into clickable spans that report to the HashtagListener or
 * open a profile. Link previews come from a map shared by all instances, filled from a file on
 * first use and extended by LinkPreviewTask, whose late reply is shown only if shownUrl still
 * matches.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The body of a wall post or reply: the text with clickable #hashtags (to the HashtagListener)
 * and @mentions (to ViewUser), the image, and the link button with its icon by urlType. With
 * AppConfig.showOgLinks a web link also gets a preview (title, image, site) from LinkPreviewTask,
 * kept in AppConfig.ographLinksFile. A blocked post (bp "1") shows only its text, greyed.
 */
public class WallPostObject extends LinearLayout {

    /**
     * Set through setHashtagListener; the span reads the field at tap time, so a listener set
     * after setPost still works, and while it is unset a tapped #tag does nothing.
     */
    public interface HashtagListener {
        void onHashtag(String hashtag);
    }

    static final Pattern TAG_OR_MENTION = Pattern.compile("([#@])([\\p{L}\\p{N}_]+)");
    /** url -> preview JSON {"title","img","site"}; loaded once from ographLinksFile. */
    static HashMap<String, String> previews;

    HashtagListener hashtagListener;
    TextView textView;
    ImageView imageView;
    Button linkButton;
    LinearLayout previewLayout;
    ImageView previewImage;
    TextView previewTitle;
    TextView previewSite;
    /**
     * URL of the post currently bound; a preview reply that arrives later is shown only if its
     * link still equals this value.
     */
    String shownUrl = "";

    public WallPostObject(Context context) {
        super(context);
        build(context);
    }

    public WallPostObject(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context);
    }

    /**
     * Called by both constructors, so the four children always exist in this order, one below the
     * other, and all but the text start hidden until setPost decides.
     */
    private void build(Context context) {
        setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        LayoutParams ip = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ip.setMargins(0, (int) AppUtils.dp2px(6, context), 0, 0);
        addView(imageView, ip);
        linkButton = new Button(context);
        linkButton.setAllCaps(false);
        linkButton.setTextSize(13);
        LayoutParams bp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, (int) AppUtils.dp2px(6, context), 0, 0);
        addView(linkButton, bp);
        previewLayout = new LinearLayout(context);
        previewLayout.setOrientation(HORIZONTAL);
        previewLayout.setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) AppUtils.dp2px(56, context);
        previewImage = new ImageView(context);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewLayout.addView(previewImage, new LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding((int) AppUtils.dp2px(8, context), 0, 0, 0);
        previewTitle = new TextView(context);
        previewTitle.setTypeface(Typeface.DEFAULT_BOLD);
        previewTitle.setTextSize(13);
        previewSite = new TextView(context);
        previewSite.setTextSize(11);
        previewSite.setTextColor(Color.GRAY);
        texts.addView(previewTitle);
        texts.addView(previewSite);
        // Width 0 with weight 1 gives the title and site column all the width left after the fixed
        // square thumbnail, so long titles wrap instead of pushing the image out.
        previewLayout.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pp.setMargins(0, (int) AppUtils.dp2px(6, context), 0, 0);
        addView(previewLayout, pp);
        imageView.setVisibility(GONE);
        linkButton.setVisibility(GONE);
        previewLayout.setVisibility(GONE);
    }

    public void setHashtagListener(HashtagListener listener) {
        this.hashtagListener = listener;
    }

    public void setPost(boolean single, String postId, String nickname, String text, String bp, String type, String image,
                        String url, String urlTitle, String urlType, String pa, String date, String uid,
                        String userName, String mentions, String isAlert, String postText) {
        Context context = getContext();
        int textColor = AppConfig.darkMode ? Color.WHITE : Color.BLACK;
        // Hidden on every call because the view is reused, and would otherwise keep the previous
        // post's image, button or preview.
        imageView.setVisibility(GONE);
        linkButton.setVisibility(GONE);
        previewLayout.setVisibility(GONE);
        // Stored before the blocked check, so a late preview for the post shown earlier is dropped
        // even when this post is blocked.
        shownUrl = url;
        if (bp.equals("1")) {
            textView.setText(text);
            textView.setTextColor(Color.GRAY);
            textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            return;
        }
        // Undoes the italic style and grey colour a blocked post may have left on this reused
        // view.
        textView.setTypeface(Typeface.DEFAULT);
        textView.setTextColor(textColor);
        textView.setText(spanText(text, mentions));
        // Empty text hides the text view, so an image-only or link-only post starts with its
        // attachment.
        textView.setVisibility(text.length() > 0 ? VISIBLE : GONE);

        if (image.length() > 0) {
            imageView.setVisibility(VISIBLE);
            // Glide shows the nophoto placeholder until the image has loaded.
            Glide.with(context).load(image).apply(new RequestOptions().placeholder(R.drawable.nophoto)).into(imageView);
        } else {
            // Without an image the previous post's drawable is dropped as well, not just hidden.
            imageView.setImageDrawable(null);
        }

        if (url.length() > 0) {
            Drawable icon = null;
            // A failed drawable lookup is swallowed and leaves icon null, so the button shows its
            // text without an icon.
            try {
                icon = ContextCompat.getDrawable(context, linkIcon(urlType));
            } catch (Exception e) {
            }
            if (AppConfig.darkMode) {
                linkButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                linkButton.setTextColor(Color.WHITE);
                if (icon != null) {
                    // mutate gives this drawable its own state, so tinting it white does not also
                    // tint the same icon on other buttons loaded from that resource; in light mode
                    // no tint is applied.
                    icon = icon.mutate();
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                linkButton.setBackgroundResource(R.drawable.buttonnewwhite);
                linkButton.setTextColor(Color.BLACK);
            }
            linkButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // Shows urlTitle when given, otherwise the raw URL.
            linkButton.setText(urlTitle.length() > 0 ? urlTitle : url);
            linkButton.setVisibility(VISIBLE);
            // One listener opens the same URL from both the button and the preview row.
            final String link = url;
            OnClickListener open = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrl(view.getContext(), link);
                }
            };
            linkButton.setOnClickListener(open);
            previewLayout.setOnClickListener(open);
            // A preview is asked for only when previews are enabled, urlType is "0" or "1" (both
            // drawn with the plain link icon) and the link begins with "http", which covers https
            // too; a type "2" mail link, for example, never gets one.
            if (AppConfig.showOgLinks && (urlType.equals("0") || urlType.equals("1")) && link.startsWith("http")) {
                showPreview(context, link);
            }
        }
    }

    /** Icons by urlType, as the alert cards use them: link, link, mail, photo, play, download, place, call. */
    static int linkIcon(String urlType) {
        // Any other value, including "0", "1" and "", falls to the generic link icon.
        switch (urlType) {
            case "2": return R.drawable.ic_mail_outline_black_18dp;
            case "3": return R.drawable.ic_photo_fullblack_18dp;
            case "4": return R.drawable.ic_play_arrow_black_18dp;
            case "5": return R.drawable.ic_file_download_black_18dp;
            case "6": return R.drawable.ic_place_black_18dp;
            case "7": return R.drawable.ic_call_black_18dp;
            default: return R.drawable.ic_link_black_18dp;
        }
    }

    static void openUrl(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Nothing happens when no installed app can handle the URL; checking first keeps
        // startActivity from throwing ActivityNotFoundException, and the AppConfig flag is changed
        // only when an activity is really opened.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            AppConfig.clearAdvertisingIdOnStop = false;
            context.startActivity(intent);
        }
    }

    /**
     * #tags go to the listener; @Nick opens the profile of the user whose entry in mentions
     * ("uid|uname|@Nick", joined by ';') carries that nickname.
     */
    CharSequence spanText(String text, String mentions) {
        // Spans are laid over the unchanged text, so the result reads exactly like the input and
        // only adds tap targets; with no match it is plain text in a SpannableString.
        SpannableString span = new SpannableString(text);
        Matcher m = TAG_OR_MENTION.matcher(text);
        // The colour is fixed when spanText runs, so a dark mode change shows only after the next
        // setPost.
        final int linkColor = AppConfig.darkMode ? Color.parseColor("#90caf9") : AppConfig.colorPrimary;
        while (m.find()) {
            final String word = m.group();
            ClickableSpan click = null;
            // The word handed to the listener keeps its sign, e.g. "#news".
            if (m.group(1).equals("#")) {
                click = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (hashtagListener != null) hashtagListener.onHashtag(word);
                    }

                    // Overriding without calling super sets only the colour, so tags are not
                    // underlined like default links.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(linkColor);
                    }
                };
            } else {
                // Each entry is "uid|uname|@Nick" and the match is compared with the third part
                // including its "@"; an @word with no matching entry, or an empty mentions string
                // whose split yields one part, gets no span and stays plain text.
                for (final String entry : mentions.split(";")) {
                    final String[] parts = entry.split("\\|");
                    if (parts.length == 3 && parts[2].equals(word)) {
                        click = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Context ctx = widget.getContext();
                                // Offline taps show a toast and open nothing.
                                if (!AppUtils.isOnline(ctx)) {
                                    AppUtils.showToast("Cannot view user in offline mode", ctx);
                                    return;
                                }
                                AppConfig.clearAdvertisingIdOnStop = false;
                                Intent showuser = new Intent(ctx, ViewUser.class);
                                // uname gets its "@" added and nname loses it, so an entry
                                // "7|user7|@Nick" opens uid "7" with uname "@user7" and nname
                                // "Nick".
                                showuser.putExtra("uid", parts[0]);
                                showuser.putExtra("uname", "@" + parts[1]);
                                showuser.putExtra("nname", parts[2].substring(1));
                                ctx.startActivity(showuser);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(linkColor);
                                // Mentions are drawn bold as well, unlike hashtags.
                                ds.setFakeBoldText(true);
                            }
                        };
                        // When several entries carry the same nickname, the first one wins.
                        break;
                    }
                }
            }
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either end.
            if (click != null)
                span.setSpan(click, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    private void showPreview(final Context context, final String link) {
        // previews is static, so the file is read once per process by the first view that needs a
        // preview; a null from loadMap becomes an empty map, so later lookups never meet null.
        if (previews == null) {
            previews = AppUtils.loadMap(context, AppConfig.ographLinksFile);
            if (previews == null) previews = new HashMap<>();
        }
        // A kept entry is shown at once and never fetched again, even if its title is empty and
        // fillPreview therefore shows nothing.
        String kept = previews.get(link);
        if (kept != null) {
            fillPreview(context, kept);
            return;
        }
        // Offline with nothing kept, no preview is shown and the fetch is tried again on the next
        // bind.
        if (!AppUtils.isOnline(context)) return;
        LinkPreviewTask task = new LinkPreviewTask();
        task.setCallback(new LinkPreviewTask.Callback() {
            @Override
            public void onResult(LinkPreview linkPreview) {
                // A null result stores nothing, so the URL is fetched again on its next bind.
                if (linkPreview == null) return;
                try {
                    JSONObject json = new JSONObject();
                    // Missing fields are stored as "", so the three keys fillPreview reads with
                    // getString are always present.
                    json.put("title", linkPreview.title == null ? "" : linkPreview.title);
                    json.put("img", linkPreview.imageUrl == null ? "" : linkPreview.imageUrl);
                    json.put("site", linkPreview.siteName == null ? "" : linkPreview.siteName);
                    previews.put(link, json.toString());
                    // The whole map is rewritten to the file after every new entry.
                    AppUtils.saveMap(previews, context, AppConfig.ographLinksFile);
                    // The row may have been rebound to another post meanwhile.
                    if (link.equals(shownUrl)) fillPreview(context, json.toString());
                } catch (Exception e) {
                }
            }
        });
        task.execute(link);
    }

    private void fillPreview(Context context, String kept) {
        // A missing key or bad JSON throws into the empty catch and leaves the preview hidden, as
        // setPost left it.
        try {
            JSONObject json = new JSONObject(kept);
            String title = json.getString("title");
            // No title means no card, even when a site name and image exist.
            if (title.length() == 0) return;
            previewTitle.setText(title);
            previewTitle.setTextColor(AppConfig.darkMode ? Color.WHITE : Color.BLACK);
            previewSite.setText(json.getString("site"));
            String img = json.getString("img");
            // The image view is set visible or gone explicitly because a previous post may have
            // changed it; without an image the card shows only the title and site.
            if (img.length() > 0) {
                previewImage.setVisibility(VISIBLE);
                Glide.with(context).load(img).apply(new RequestOptions().placeholder(R.drawable.nophoto).centerCrop()).into(previewImage);
            } else
                previewImage.setVisibility(GONE);
            previewLayout.setVisibility(VISIBLE);
        } catch (Exception e) {
        }
    }
}
