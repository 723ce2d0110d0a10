/*
 * Feeds a RecyclerView from a shared list of WallPostItem rows, where each row's viewType picks a
 * layout and a holder: wall posts with nested replies (1), two ad layouts driven by a JSON object
 * (2 and 3), and dismissible alerts (4). onCreateViewHolder inflates by type, and onBindViewHolder
 * hands each holder to one bind method for its kind. Each bind method reads the row by adapter
 * position and catches Exception into a debug log, so a bad field leaves the row only partly
 * bound. Taps go to the optional listeners set through the setters, or open activities and links
 * through the context field, which each onCreateViewHolder call overwrites. The list is held by
 * reference, and removeItem and the impression flag change it in place.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;


import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WallPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Assigned, not copied, in the constructor, so removeItem and the impressionSent flag change
     * the caller's own list. getItemCount and every bind read this list by adapter position, so a
     * caller that edits the list directly must also send the matching notify call.
     */
    List<WallPostItem> posts;
    /**
     * Set from the parent view on every onCreateViewHolder call and never in the constructor, so
     * it stays null until the first holder exists. Glide loads, LikenolikeBox and WallPostObject
     * construction, and most click handlers read this field when they run, not the holder's own
     * context.
     */
    Context context;
    /**
     * Template for the verified badge. Every use builds a fresh mutated drawable from its constant
     * state and tints only that copy. Reply rows check it for null before use.
     */
    Drawable verifiedIcon;
    /**
     * Every listener is optional. Each call site checks for null at tap time, so an unset listener
     * turns the tap into a no-op, and a listener set after rows are shown still takes effect.
     */
    private ReplyListener replyListener;
    private EditListener editListener;
    private ReportListener reportListener;
    private ScrollToEndListener scrollListener;
    private HashtagListener hashtagListener;

    /**
     * Receives the tag string relayed from a top-level post's WallPostObject hashtag callback.
     * Reply bodies built in the reply loop get no hashtag listener from this adapter.
     */
    public interface HashtagListener {
        void onHashtag(String tag);
    }
    /**
     * Called from the reply button with the post id and the adapter position captured when the row
     * was last bound. No online check happens first.
     */
    public interface ReplyListener {
        void onReply(String postId, int position);
    }
    /**
     * Called from an Edit button. postId is the post's own id for a top-level edit and the reply's
     * subid for a reply edit. In both cases position is the enclosing row's position as of its
     * last bind.
     */
    public interface EditListener {
        void onEdit(String postId, int position);
    }
    /**
     * Receives only the post id, and only after AppUtils.isOnline returns true. Offline taps show
     * a toast instead.
     */
    public interface ReportListener {
        void onReport(String postId);
    }

    /**
     * Called with the row's bound position. The button that triggers it is visible only when the
     * row has more than five replies.
     */
    public interface ScrollToEndListener {
        void onScrollToEnd(int position);
    }

    /**
     * Each setter only stores the reference and rebinds nothing. The handlers read the field when
     * tapped, so rows that are already on screen pick up the new listener.
     */
    public void setHashtagListener(HashtagListener listener) {
        this.hashtagListener = listener;
    }

    public void setReplyListener(ReplyListener listener) {
        this.replyListener = listener;
    }
    public void setEditListener(EditListener listener) {
        this.editListener = listener;
    }
    public void setReportListener(ReportListener listener) {
        this.reportListener = listener;
    }
    public void setScrollListener(ScrollToEndListener listener) { this.scrollListener = listener; }

    /**
     * Holder for viewType 4. It looks up the alert layout's views once, so bindAlertHolder can
     * refill them on each bind. A layout without one of these ids leaves that field null.
     */
    public static class AlertViewHolder extends RecyclerView.ViewHolder {
        LinearLayout alertLayout;
        TextView titleView;
        TextView subtitleView;
        TextView textView;
        TextView dateView;
        ImageView imageView;
        ImageButton closeButton;
        Button actionButton;
        Context context;

        public AlertViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            titleView = itemView.findViewById(R.id.wallalerttitle);
            subtitleView = itemView.findViewById(R.id.wallalertsubtitle);
            textView = itemView.findViewById(R.id.wallalerttext);
            dateView = itemView.findViewById(R.id.wallalertdate);
            imageView = itemView.findViewById(R.id.wallalertimage);
            closeButton = itemView.findViewById(R.id.wallalertclose);
            actionButton = itemView.findViewById(R.id.wallalertbutton);
            alertLayout = itemView.findViewById(R.id.wallalertlayout);
        }
    }

    /**
     * Holder for viewType 1. bindPostHolder empties and refills subPostsLayout and
     * parentLikesLayout with views it creates at run time on every bind. hideHandler is replaced
     * each time an Edit button is scheduled to hide.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        Button replyButton;
        ImageButton reportButton;
        ImageButton scrollToEndButton;
        LinearLayout headerLayout;
        LinearLayout subPostsLayout;
        LinearLayout replyLayout;
        LinearLayout parentLikesLayout;
        TextView nicknameView;
        TextView userNameView;
        TextView repBadgeView;
        TextView dateView;
        TextView newBadgeView;
        LinearLayout mainLayout;
        WallPostObject postView;
        ImageView popBadge;
        Context context;
        WallStars myStars;
        ImageView editedIcon;
        ImageView adminShield;
        /**
         * Replaced by a new Handler each time an Edit button is added. Delays posted on earlier
         * handlers stay queued and still run, and each holds its button only through a
         * WeakReference.
         */
        private android.os.Handler hideHandler;
        ImageView verifiedView;

        PostViewHolder(View v) {
            super(v);
            context = v.getContext();
            popBadge = v.findViewById(R.id.postispop);
            editedIcon = v.findViewById(R.id.editedview);
            replyButton = v.findViewById(R.id.postreplybtn);
            reportButton = v.findViewById(R.id.postreportbtn);
            scrollToEndButton = v.findViewById(R.id.scrolltoendofpost);
            nicknameView = v.findViewById(R.id.postnickname);
            userNameView = v.findViewById(R.id.wuser);
            dateView = v.findViewById(R.id.postdate);
            newBadgeView = v.findViewById(R.id.postisnew);
            repBadgeView = v.findViewById(R.id.wallrep);
            postView = v.findViewById(R.id.wpost);
            mainLayout = v.findViewById(R.id.wallpostheadmainlayout);
            headerLayout = v.findViewById(R.id.postheader);
            subPostsLayout = v.findViewById(R.id.subpostslayout);
            replyLayout = v.findViewById(R.id.replylayout);
            parentLikesLayout = v.findViewById(R.id.parentpostlikes);
            myStars = v.findViewById(R.id.mystar);
            adminShield = v.findViewById(R.id.adminshield);
            verifiedView = v.findViewById(R.id.veriuser);
            // The card background is chosen once, when the holder is created, from
            // AppConfig.darkMode. Binding never changes it, so only holders created after a mode
            // change show the new background.
            if (AppConfig.darkMode) {
                mainLayout.setBackgroundColor(AppConfig.colorCard);
            } else
                mainLayout.setBackgroundResource(R.drawable.panelborder);
        }
    }
    /**
     * Shared by viewTypes 2 and 3, whose layouts use the same view ids. bindAdHolder fills both
     * kinds, and only the image request differs between them.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        ImageView adImage;
        TextView indicatorView;
        TextView sponsorView;
        Button adButton;
        RelativeLayout adLayout;
        TextView adByView;
        Context context;
        TextView adTitleView;
        TextView adTextView;

        public AdViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            adImage = itemView.findViewById(R.id.adimg);
            adTitleView = itemView.findViewById(R.id.adtitle);
            adTextView = itemView.findViewById(R.id.adtext);
            indicatorView = itemView.findViewById(R.id.adindi);
            sponsorView = itemView.findViewById(R.id.adsponsor);
            adByView = itemView.findViewById(R.id.adby);
            adButton = itemView.findViewById(R.id.adbutton);
            adLayout = itemView.findViewById(R.id.cadlayout);
        }
    }

    /**
     * The list is kept by reference. verifiedIcon needs a constant state, because binds copy it
     * through getConstantState before tinting.
     */
    public WallPostAdapter(List<WallPostItem> posts, Drawable verifiedIcon) {
        this.posts = posts;
        this.verifiedIcon = verifiedIcon;
    }

    /**
     * Only defers to the base class and adds no behaviour.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the item, so every row's viewType must be one of the values
        // onCreateViewHolder and onBindViewHolder handle, 1 to 4.
        return posts.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Starts as null. For a viewType outside 1 to 4 no case matches, and null is what gets
        // returned.
        RecyclerView.ViewHolder holder = null;
        View v = null;
        // Overwrites the adapter-wide context with this parent's context. Handlers and binds that
        // read the field later use the context of the most recent creation.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                // All layouts are inflated with attachToRoot false, so RecyclerView attaches the
                // view itself and the parent only supplies layout parameters.
                v = inflater.inflate(R.layout.wallposthead, parent, false);
                holder = new PostViewHolder(v);
                break;
            case 2:
                // Types 2 and 3 both build an AdViewHolder from different layouts. bindAdHolder
                // centre-crops the image for type 2 and rounds its corners for type 3.
                v = inflater.inflate(R.layout.wallpostad, parent, false);
                holder = new AdViewHolder(v);
                break;
            case 3:
                v = inflater.inflate(R.layout.wallpostad2, parent, false);
                holder = new AdViewHolder(v);
                break;
            case 4:
                v = inflater.inflate(R.layout.wallpostalert, parent, false);
                holder = new AlertViewHolder(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own type instead of reading the list again. Each cast matches
        // the holder that onCreateViewHolder built for that type, and types outside 1 to 4 bind
        // nothing.
        switch (holder.getItemViewType()) {
            case 1:
                bindPostHolder((PostViewHolder) holder, position);
                break;
            case 2:
                bindAdHolder((AdViewHolder) holder, position);
                break;
            case 3:
                bindAdHolder((AdViewHolder) holder, position);
                break;
            case 4:
                bindAlertHolder((AlertViewHolder) holder, position);
                break;
        }
    }

    /**
     * Fills an ad row from the item's adData JSON. A null adData leaves the holder as it was.
     * JSONObject.getString throws JSONException for a missing key, so one absent key sends the
     * whole bind to the outer catch before any view changes.
     */
    private void bindAdHolder(final AdViewHolder holder, final int position) {
        try {
            // The object is final so the click handlers below can capture its values. The
            // listeners themselves capture the separate final strings.
            final JSONObject adData = posts.get(position).adData;
            if (adData != null) {
                String border = adData.getString("border");
                String imgUrl = adData.getString("img");
                String labelText = adData.getString("label");
                String labelSmallText = adData.getString("labelsmall");
                String titleText = adData.getString("title");
                String descriptionText = adData.getString("text");
                String actionText = adData.getString("action");
                String actionBold = adData.getString("actiontbold");
                String bgColor = adData.getString("actionbcolor");
                String textColor = adData.getString("actiontcolor");
                String labelTextColor = adData.getString("lbltcolor");
                String labelBgColor = adData.getString("lblbcolor");
                String labelSmallTextColor = adData.getString("lblsmalltcolor");
                String labelSmallBgColor = adData.getString("lblsmallbcolor");
                String titleColor = adData.getString("titlecolor");
                String textColorDesc = adData.getString("textcolor");
                adData.getString("background");
                String impressionBaseUrl = adData.getString("url1");
                final String clickUrl = adData.getString("url2");
                String adsby = adData.getString("adsby");
                String adsbyTextColor = adData.getString("adsbytcolor");
                String adsbyBgColor = adData.getString("adsbybcolor");
                final String adsbyUrl = adData.getString("adsbyurl");
                // Colour setup has its own catch. A malformed colour string stops the remaining
                // colour calls, but the border, text, visibility, listener and impression steps
                // below still run.
                try {
                    if (AppConfig.darkMode) {
                        // Dark mode uses fixed colours and a dark button drawable and ignores
                        // every colour key read above. The label colours come from the layout and
                        // the indicator drawable.
                        holder.adButton.setTextColor(Color.WHITE);
                        holder.adButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                        holder.sponsorView.setTextColor(Color.LTGRAY);
                        holder.indicatorView.setTextColor(Color.LTGRAY);
                        holder.indicatorView.setBackgroundResource(R.drawable.roundshapealert_ad_dark_mode);
                        holder.adTitleView.setTextColor(Color.WHITE);
                        holder.adTextView.setTextColor(Color.LTGRAY);
                        holder.adByView.setTextColor(Color.GRAY);
                    } else {
                        Color.parseColor(bgColor);
                        holder.adButton.setTextColor(Color.parseColor(textColor));
                        holder.sponsorView.setTextColor(Color.parseColor(labelTextColor));
                        holder.sponsorView.setBackgroundColor(Color.parseColor(labelBgColor));
                        holder.indicatorView.setTextColor(Color.parseColor(labelSmallTextColor));
                        int labelSmallBgColorInt = Color.parseColor(labelSmallBgColor);
                        // View.setBackground needs API 16, JELLY_BEAN. Newer devices get a
                        // PaintDrawable with an 8-pixel corner radius, and older ones get a plain
                        // square-cornered colour.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            PaintDrawable shape = new PaintDrawable(labelSmallBgColorInt);
                            shape.setCornerRadius(8);
                            holder.indicatorView.setBackground(shape);
                        } else {
                            holder.indicatorView.setBackgroundColor(labelSmallBgColorInt);
                        }
                        holder.adTitleView.setTextColor(Color.parseColor(titleColor));
                        holder.adTextView.setTextColor(Color.parseColor(textColorDesc));
                        holder.adByView.setTextColor(Color.parseColor(adsbyTextColor));
                        holder.adByView.setBackgroundColor(Color.parseColor(adsbyBgColor));
                    }
                } catch (Exception e) {
                }

                // Dark mode ignores the border flag. Outside dark mode, "1" draws the panel border
                // with a white button, and any other value clears the panel and changes the button
                // background.
                if (AppConfig.darkMode) {
                    holder.adLayout.setBackgroundColor(AppConfig.colorCard);
                } else if (border.equals("1")) {
                    holder.adLayout.setBackgroundResource(R.drawable.panelborder);
                    holder.adButton.setBackgroundResource(R.drawable.buttonnewwhite);
                } else {
                    holder.adLayout.setBackgroundResource(0);
                    holder.adButton.setBackgroundResource(R.drawable.buttonnewnocolor);
                }

                // An empty string hides the view with GONE, so it takes no space. The text is also
                // cleared, so a recycled holder never keeps the previous ad's wording.
                if (titleText.length() > 0) {
                    holder.adTitleView.setText(titleText);
                    holder.adTitleView.setVisibility(View.VISIBLE);
                } else {
                    holder.adTitleView.setText("");
                    holder.adTitleView.setVisibility(View.GONE);
                }
                // The title, text and button get listeners only when clickUrl (url2) is non-empty.
                // The image gets one whenever imgUrl is non-empty and checks clickUrl on tap. All
                // of them open the same clickUrl.
                if (clickUrl.length() > 0 && holder.adTitleView != null) {
                    // Rechecks clickUrl, then shows a toast if AppUtils.isOnline returns false.
                    // Otherwise it starts ACTION_VIEW only when resolveActivity finds an app, so a
                    // URL no installed app can open does nothing instead of throwing
                    // ActivityNotFoundException.
                    holder.adTitleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickUrl.length() > 0) {
                                if (AppUtils.isOnline(view.getContext())) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                    // Resolves and starts through the adapter's context field
                                    // rather than view.getContext(). The intent is sent from
                                    // whatever context the most recent onCreateViewHolder stored.
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                } else
                                    AppUtils.showToast("Cannot perform this action in offline mode. Please go online", view.getContext());
                            }
                        }
                    });
                } else
                    holder.adTitleView.setOnClickListener(null);
                // TextView.setTextSize with one float uses scaled-pixel units, so this is 13sp. It
                // is set again on each bind.
                holder.adTextView.setTextSize(13f);
                if (descriptionText.length() > 0) {
                    holder.adTextView.setText(descriptionText);
                    holder.adTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.adTextView.setText("");
                    holder.adTextView.setVisibility(View.GONE);
                }
                // Same rule as the title: a listener only when clickUrl is non-empty. The listener
                // is cleared otherwise, so a recycled holder drops the previous ad's link.
                if (clickUrl.length() > 0 && holder.adTextView != null) {
                    holder.adTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickUrl.length() > 0) {
                                if (AppUtils.isOnline(view.getContext())) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                } else
                                    AppUtils.showToast("Cannot perform this action in offline mode. Please go online", view.getContext());
                            }
                        }
                    });
                } else
                    holder.adTextView.setOnClickListener(null);

                // The small label and the sponsor label follow the same rule: shown with their
                // text when non-empty, otherwise emptied and GONE.
                if (labelSmallText.length() > 0) {
                    holder.indicatorView.setText(labelSmallText);
                    holder.indicatorView.setVisibility(View.VISIBLE);
                } else {
                    holder.indicatorView.setText("");
                    holder.indicatorView.setVisibility(View.GONE);
                }
                if (labelText.length() > 0) {
                    holder.sponsorView.setText(labelText);
                    holder.sponsorView.setVisibility(View.VISIBLE);
                } else {
                    holder.sponsorView.setText("");
                    holder.sponsorView.setVisibility(View.GONE);
                }
                if (adsby.length() > 0) {
                    holder.adByView.setText(adsby);
                    holder.adByView.setVisibility(View.VISIBLE);
                } else {
                    holder.adByView.setText("");
                    holder.adByView.setVisibility(View.GONE);
                }
                // The sponsor line gets a link only when both the adsby text and adsbyUrl are
                // non-empty. Unlike the other ad links, it opens without an online check.
                if (adsby.length() > 0 && adsbyUrl.length() > 0 && holder.adByView != null) {
                    holder.adByView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (adsbyUrl.length() > 0) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsbyUrl));
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                } else
                    holder.adByView.setOnClickListener(null);
                // The button is shown only when there is both a target URL and a caption.
                // actiontbold "0" gives the normal face, and any other value, including an empty
                // string, gives bold.
                if (clickUrl.length() > 0 && actionText.length() > 0) {
                    holder.adButton.setText(actionText);
                    holder.adButton.setVisibility(View.VISIBLE);
                    if (actionBold.equals("0")) {
                        holder.adButton.setTypeface(Typeface.DEFAULT);
                    } else
                        holder.adButton.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    holder.adButton.setText("");
                    holder.adButton.setVisibility(View.GONE);
                }
                // The handler is attached whenever clickUrl is non-empty, even if the button was
                // hidden above for an empty caption. A GONE view receives no taps, so the handler
                // only matters when the button is visible.
                if (clickUrl.length() > 0 && holder.adButton != null) {
                    holder.adButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickUrl.length() > 0) {
                                if (AppUtils.isOnline(view.getContext())) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                } else
                                    AppUtils.showToast("Cannot perform this action in offline mode. Please go online", view.getContext());
                            }
                        }
                    });
                } else
                    holder.adButton.setOnClickListener(null);
                // Both image requests show the nophoto drawable while loading and cache the
                // fetched source data on disk with DiskCacheStrategy.DATA. Type 2 centre-crops,
                // and type 3 applies RoundedCornersTransform(16, 0).
                if (imgUrl.length() > 0) {
                    if (posts.get(position).viewType == 2) {
                        // Glide is started from the adapter's context field, so the request
                        // follows the lifecycle of that context, not the holder's.
                        Glide.with(context).load(imgUrl).apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).placeholder(R.drawable.nophoto).centerCrop()).into(holder.adImage);
                        holder.adImage.setVisibility(View.VISIBLE);
                    } else {
                        Glide.with(context).load(imgUrl).apply(new com.bumptech.glide.request.RequestOptions().transform(new RoundedCornersTransform(16, 0)).placeholder(R.drawable.nophoto).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)).into(holder.adImage);
                        holder.adImage.setVisibility(View.VISIBLE);
                    }
                    if (holder.adImage != null) {
                        // The image handler checks clickUrl only at tap time, so tapping an image
                        // of an ad with an empty url2 does nothing.
                        holder.adImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (clickUrl.length() > 0) {
                                    if (AppUtils.isOnline(view.getContext())) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(intent);
                                        }
                                    } else
                                        AppUtils.showToast("Cannot perform this action in offline mode. Please go online", view.getContext());
                                }
                            }
                        });
                    }
                } else {
                    holder.adImage.setVisibility(View.GONE);
                }
                // impressionSent lives on the item, not the holder, so scrolling a row away and
                // back, or rebinding it, sends the impression at most once per item while the list
                // is kept.
                if (impressionBaseUrl.length() > 0 && posts.get(position).impressionSent == 0) {
                    // The query is appended with "&", so url1 must already carry a "?" part; e.g.
                    // "…/ad?id=5" becomes "…/ad?id=5&imp=yes&os=android&advid=…".
                    String impressionUrl = impressionBaseUrl + "&imp=yes" + "&os=android" + "&advid=" + AppConfig.advertisingId;
                    (new AdImpressionTracker.ImpressionTask(holder.context)).execute(impressionUrl, AppConfig.clientSecret);
                    // The flag is set as soon as execute returns, whatever the outcome of the
                    // request, so this item is never reported again.
                    posts.get(position).impressionSent = 1;
                }
            }
        } catch (Exception e) {
            // A missing JSON key or any other exception ends the bind here, and only a debug log
            // line is left under the tag "wallad".
            Log.d("wallad", e.toString());
        }
    }

    /**
     * Fills a type-1 row in three phases. First come the header and the post's own likes row,
     * skipped for alerts; then the post body and its replies, built as new views; then the reply,
     * report and scroll handlers. Handlers capture position as bound, so they depend on rows being
     * rebound when positions shift, as removeItem arranges. Any exception stops the bind part-way
     * and is only logged.
     */
    private void bindPostHolder(final PostViewHolder holder, final int position) {
        // Chosen once per bind from AppConfig.darkMode and reused for the header and for every
        // reply row below.
        int userColor = AppConfig.darkMode ? ContextCompat.getColor(holder.context, R.color.subtabfade4) : ContextCompat.getColor(holder.context, R.color.sourcegray);
        int dateColor = AppConfig.darkMode ? Color.LTGRAY : ContextCompat.getColor(holder.context, R.color.datecolor);
        // The tag records the position as of this bind. It goes stale if rows shift without a
        // rebind.
        holder.itemView.setTag(position);
        try {
            // Alert posts, where isAlert is "1", hide the header and reply bar and drop the likes
            // row. The body, replies and buttons in the block below are still bound for them.
            if (posts.get(position).isAlert.equals("1")) {
                holder.headerLayout.setVisibility(View.GONE);
                holder.replyLayout.setVisibility(View.GONE);
                holder.parentLikesLayout.removeAllViews();
            } else {
                holder.nicknameView.setText(posts.get(position).nickname);
                // Bold is only ever switched on here and never reset to the default face, so the
                // nickname's typeface depends on the setting at earlier binds too.
                if (AppConfig.boldNickname.equals("1"))
                    holder.nicknameView.setTypeface(Typeface.DEFAULT_BOLD);
                // Posts by "admin" get no tap or long-press handler, so neither the profile nor
                // the dialog opens for them; those a recycled holder had are dropped.
                holder.nicknameView.setOnClickListener(null);
                holder.nicknameView.setOnLongClickListener(null);
                if (!posts.get(position).nickname.equals("admin")) {
                    // Clears AppConfig.clearAdvertisingIdOnStop before leaving the list, online or
                    // not. The profile screen gets uid, uname and nname read from the list at tap
                    // time, using the position captured at bind.
                    holder.nicknameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppConfig.clearAdvertisingIdOnStop = false;
                            if (AppUtils.isOnline(context)) {
                                Intent showuser = new Intent(context, ViewUser.class);
                                showuser.putExtra("uid", posts.get(position).uid);
                                showuser.putExtra("uname", posts.get(position).userName);
                                showuser.putExtra("nname", posts.get(position).nickname);
                                context.startActivity(showuser);
                            } else
                                AppUtils.showToast("Cannot view user in offline mode", context);
                        }
                    });
                }

                if (!posts.get(position).nickname.equals("admin")) {
                    // Returning true consumes the long press, so no click follows. The dialog acts
                    // on the index in the walltextoptions_en array: 0 opens the profile, 1 the
                    // likes screen, 2 copies non-empty text, and 3 dismisses. The handler must
                    // stay in step with that array's order.
                    holder.nicknameView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AppConfig.clearAdvertisingIdOnStop = false;
                            AlertDialog.Builder builder = null;
                            // The only difference between the two builders is the dark theme
                            // style. The items and actions are the same.
                            if (AppConfig.darkMode)
                                builder = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                            else
                                builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle("Post by " + posts.get(position).nickname + " (" + posts.get(position).userName + ")");
                            builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == 2) {
                                        if (posts.get(position).text.length() > 0)
                                            AppUtils.copyToClipboard(context, posts.get(position).text, "Text copied to clipboard");
                                    }
                                    if (i == 0) {
                                        if (AppUtils.isOnline(context)) {
                                            Intent showuser = new Intent(context, ViewUser.class);
                                            showuser.putExtra("uid", posts.get(position).uid);
                                            showuser.putExtra("uname", posts.get(position).userName);
                                            showuser.putExtra("nname", posts.get(position).nickname);
                                            context.startActivity(showuser);
                                        } else
                                            AppUtils.showToast("Cannot view user in offline mode", context);
                                    }
                                    if (i == 1) {
                                        if (AppUtils.isOnline(context)) {
                                            // Passes the post's id, date, author and text, with
                                            // ltype 1, the same value the reply dialog sends.
                                            Intent likesIntent = new Intent(context, ViewLikesNoLikes.class);
                                            likesIntent.putExtra("postid", posts.get(position).postId);
                                            likesIntent.putExtra("ltype", 1);
                                            likesIntent.putExtra("pdate", posts.get(position).date);
                                            likesIntent.putExtra("puser", posts.get(position).nickname);
                                            likesIntent.putExtra("puname", posts.get(position).userName);
                                            likesIntent.putExtra("ptext", posts.get(position).text);
                                            context.startActivity(likesIntent);
                                        } else
                                            AppUtils.showToast("Cannot view likes/dislikes in offline mode", context);
                                    }
                                    if (i == 3) {
                                        dialogInterface.dismiss();
                                    }
                                }
                            });
                            builder.create().show();
                            return true;
                        }
                    });
                }
                // The admin shield appears only for the exact handle "@admin". Setting the image
                // to 0 when hidden releases the drawable a recycled holder was showing.
                if (posts.get(position).userName.length() > 0) {
                    holder.userNameView.setText(posts.get(position).userName);
                    holder.userNameView.setVisibility(View.VISIBLE);
                    if (posts.get(position).userName.equals("@admin")) {
                        holder.adminShield.setImageResource(R.drawable.admin_shield);
                        holder.adminShield.setVisibility(View.VISIBLE);
                    } else {
                        holder.adminShield.setVisibility(View.GONE);
                        holder.adminShield.setImageResource(0);
                    }
                } else
                    holder.userNameView.setVisibility(View.GONE);
                if (posts.get(position).verified.equals("1")) {
                    // A verifiedColor that cannot be parsed throws out of the whole bind.
                    // Each row gets its own copy, so one row's colour doesn't recolour the others.
                    Drawable badge = verifiedIcon.getConstantState().newDrawable().mutate();
                    badge.setColorFilter(Color.parseColor(posts.get(position).verifiedColor), PorterDuff.Mode.SRC_ATOP);
                    holder.verifiedView.setImageDrawable(badge);
                    holder.verifiedView.setVisibility(View.VISIBLE);
                } else {
                    holder.verifiedView.setVisibility(View.GONE);
                    holder.verifiedView.setImageDrawable(null);
                }
                // "-1" hides the badge. Any other value is parsed as a float, and unparseable text
                // counts as 0. Below 3 gives light grey, 3 up to but not including 4.5 gives dark
                // grey, and 4.5 or more gives the top style. For example, "4.2" is dark grey and
                // "abc" is light grey, and the raw string is always shown as the text.
                if (posts.get(position).rep.equals("-1")) {
                    holder.repBadgeView.setVisibility(View.GONE);
                } else {
                    float rep = 0;
                    try {
                        rep = Float.parseFloat(posts.get(position).rep);
                    } catch (Exception e) {
                    }
                    if (rep < 3) {
                        holder.repBadgeView.setBackgroundResource(R.drawable.badge_ltgray);
                        holder.repBadgeView.setTextColor(ContextCompat.getColor(holder.context, R.color.badgeltgray));
                    }
                    if (rep >= 3 && rep < 4.5) {
                        holder.repBadgeView.setBackgroundResource(R.drawable.badge_dkgray);
                        holder.repBadgeView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar50));
                    }
                    if (rep >= 4.5) {
                        holder.repBadgeView.setBackgroundResource(R.drawable.badge_top);
                        holder.repBadgeView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar));
                    }
                    holder.repBadgeView.setText(posts.get(position).rep);
                    holder.repBadgeView.setVisibility(View.VISIBLE);
                }
                // myStar must parse as an int, or the NumberFormatException ends the bind in the
                // outer catch. Zero or less hides the stars. For example, "3" passes 3 to setStars
                // with the colour parsed from myStarColor, and a bad colour also ends the bind.
                if (posts.get(position).userName.length() > 0) {
                    int mystar = Integer.parseInt(posts.get(position).myStar);
                    if (mystar > 0) {
                        holder.myStars.setStars(mystar, Color.parseColor(posts.get(position).myStarColor), false);
                        holder.myStars.setVisibility(View.VISIBLE);
                    } else
                        holder.myStars.setVisibility(View.GONE);
                }
                holder.dateView.setText(posts.get(position).date);
                if (posts.get(position).edited.equals("1"))
                    holder.editedIcon.setVisibility(View.VISIBLE);
                else
                    holder.editedIcon.setVisibility(View.GONE);
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.replyLayout.setVisibility(View.VISIBLE);
                // Any non-empty newPost shows the badge. The text comes from the layout, while
                // replies show their own "np" value as badge text.
                if (posts.get(position).newPost.equals(""))
                    holder.newBadgeView.setVisibility(View.GONE);
                else {
                    holder.newBadgeView.setVisibility(View.VISIBLE);
                    if (AppConfig.darkMode) {
                        holder.newBadgeView.setTextColor(AppConfig.colorWhite);
                        holder.newBadgeView.setBackgroundResource(R.drawable.is_new_dark_mode);
                        holder.newBadgeView.setPadding(8, 0, 8, 2);
                    }
                }
                if (posts.get(position).popular.equals("1"))
                    holder.popBadge.setVisibility(View.VISIBLE);
                else
                    holder.popBadge.setVisibility(View.GONE);
                // The likes row is rebuilt only when bp is "0". It is cleared first, whatever bp,
                // so that rebinding does not stack a second row or keep another post's row.
                holder.parentLikesLayout.removeAllViews();
                if (posts.get(position).bp.equals("0")) {
                    float dp = 4;
                    // An Edit button is added only when editing is allowed and the post has no
                    // replies yet. Otherwise the likes box is added alone. The box gets the likes,
                    // dislikes and own-vote strings either way.
                    if (posts.get(position).allowEdit.equals("1") && posts.get(position).subPosts.length() == 0) {
                        final LinearLayout likesRow = new LinearLayout(holder.context);
                        likesRow.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams editParams;
                        LikenolikeBox likesbox = new LikenolikeBox(context, dp, posts.get(position).postId, 0);
                        likesbox.setLikes(posts.get(position).likes);
                        likesbox.setNoLikes(posts.get(position).noLikes);
                        likesbox.setMyLike(posts.get(position).myLike);
                        likesRow.addView(likesbox);
                        View view = new View(holder.context);
                        // The weight-1 spacer takes the leftover width, pushing the Edit button to
                        // the right end of the row.
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        likesRow.addView(view);
                        Button editBtn = new Button(holder.context, null, R.style.Button2);
                        editBtn.setBackgroundResource(R.drawable.button_selector2);
                        editBtn.setText("Edit");
                        editBtn.setTextSize(13);
                        editBtn.setAllCaps(false);
                        if (AppConfig.darkMode) {
                            editBtn.setTextColor(Color.WHITE);
                            Drawable editIcon = ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44);
                            // mutate gives this drawable its own state, so the white filter does
                            // not tint the same icon where other rows load it without a filter.
                            editIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            editBtn.setCompoundDrawablesWithIntrinsicBounds(editIcon, null, null, null);
                        } else
                            editBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44), null, null, null);
                        editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The right margin of 22 and the padding of 8 are raw pixels, while the
                        // bottom margin is converted from 14dp through AppUtils.dp2px.
                        editParams.setMargins(0, 0, 22, (int) AppUtils.dp2px(14, holder.context));
                        editBtn.setLayoutParams(editParams);
                        editBtn.setPadding(8, 8, 8, 8);
                        // The post id is copied at bind time. position is captured too, so the
                        // edit callback describes the row as it was last bound.
                        final String editPostId = posts.get(position).postId;
                        editBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (AppUtils.isOnline(view.getContext())) {
                                    if (editListener != null) {
                                        editListener.onEdit(editPostId, position);
                                    }
                                } else
                                    AppUtils.showToast("Please go online to edit your post", view.getContext());
                            }
                        });
                        // Falls back to 120 seconds when allowEditTime does not parse as an int,
                        // such as an empty string or "2.5". For example, "60" hides the button
                        // 60000 ms after this bind.
                        int editSeconds = 120;
                        try {
                            editSeconds = Integer.parseInt(posts.get(position).allowEditTime);
                        } catch (Exception e) {
                        }
                        // the edit button disappears once the allowed edit time has passed
                        holder.hideHandler = new android.os.Handler();
                        // editSeconds * 1000 is int arithmetic: an allowEditTime above 2147483
                        // overflows to a negative delay, which Handler treats as zero, so the
                        // button hides at once. The no-argument Handler uses the binding thread's
                        // looper. The window counts from this bind, not from when the post was
                        // written.
                        holder.hideHandler.postDelayed(new HideButtonRunnable(editBtn), editSeconds * 1000);
                        likesRow.addView(editBtn);
                        holder.parentLikesLayout.addView(likesRow);
                    } else {
                        LikenolikeBox likesbox = new LikenolikeBox(context, dp, posts.get(position).postId, 0);
                        likesbox.setLikes(posts.get(position).likes);
                        likesbox.setNoLikes(posts.get(position).noLikes);
                        likesbox.setMyLike(posts.get(position).myLike);
                        holder.parentLikesLayout.addView(likesbox);
                    }
                }
            }
            {
                // The body view is refilled on every bind, alerts included, from the item's fields
                // in this fixed order. Replies call the same setPost with their JSON keys in the
                // same order.
                holder.postView.setPost(false, posts.get(position).postId, posts.get(position).nickname, posts.get(position).text, posts.get(position).bp, posts.get(position).type, posts.get(position).image,
                        posts.get(position).url, posts.get(position).urlTitle, posts.get(position).urlType, posts.get(position).pa, posts.get(position).date, posts.get(position).uid,
                        posts.get(position).userName, posts.get(position).mentions, posts.get(position).isAlert, posts.get(position).postText);

                // A new listener is installed on each bind. It forwards to the adapter's
                // hashtagListener read at tap time, so replacing that listener needs no rebind.
                holder.postView.setHashtagListener(new WallPostObject.HashtagListener() {
                    @Override
                    public void onHashtag(String hashtag) {
                        if (hashtagListener != null) {
                            hashtagListener.onHashtag(hashtag);
                        }
                    }
                });

                // More than five replies shows the scroll button. Six replies show it, and five do
                // not.
                if (posts.get(position).subPosts.length() > 5)
                    holder.scrollToEndButton.setVisibility(View.VISIBLE);
                else
                    holder.scrollToEndButton.setVisibility(View.GONE);
                // The nickname colour is set on every bind, for alerts as well, so a holder reused
                // across modes shows the current mode's colour.
                if (AppConfig.darkMode)
                    holder.nicknameView.setTextColor(Color.WHITE);
                else
                    holder.nicknameView.setTextColor(AppConfig.colorPrimary);
                holder.dateView.setTextColor(dateColor);
                holder.userNameView.setTextColor(userColor);
                // Replies are rebuilt from scratch on each bind. Without this removal, a recycled
                // holder would add them after the previous row's replies.
                holder.subPostsLayout.removeAllViews();
                // For each reply the loop adds to subPostsLayout, in order: a header line
                // (nickname, date, optional edited icon, optional new badge); a second line
                // (handle, admin shield, verified badge, reputation, stars); the reply body; and,
                // unless the reply's bp is "1", its likes row.
                for (int i = 0; i < posts.get(position).subPosts.length(); i++) {
                    // getJSONObject and every getString below throw if an index or key is missing.
                    // That ends the bind with the later replies, and the reply, report and scroll
                    // handlers after the loop, left unbound.
                    final JSONObject subpost = posts.get(position).subPosts.getJSONObject(i);
                    LinearLayout subHeadLayout = new LinearLayout(holder.context);
                    subHeadLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams subHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // All margins and paddings in the loop are raw pixels, apart from the
                    // dp-converted sizes. These four variables are reused for each view's margins
                    // and padding in turn.
                    int left = 0;
                    int top = 10;
                    int right = 0;
                    int bottom = 0;
                    subHeadParams.setMargins(left, top, right, bottom);
                    subHeadLayout.setLayoutParams(subHeadParams);

                    TextView subHeadNick = new TextView(holder.context);
                    subHeadNick.setTextSize(12f);
                    subHeadNick.setText(subpost.getString("c"));
                    if (AppConfig.darkMode)
                        subHeadNick.setTextColor(Color.WHITE);
                    else
                        subHeadNick.setTextColor(AppConfig.colorPrimary);
                    if (AppConfig.boldNickname.equals("1"))
                        subHeadNick.setTypeface(Typeface.DEFAULT_BOLD);
                    subHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The 38-pixel left margin indents the reply header under the parent post. The
                    // second header line and the reply body use the same 38 so they line up.
                    left = 38;
                    top = 4;
                    right = 4;
                    bottom = 0;
                    subHeadParams.setMargins(left, top, right, bottom);
                    subHeadNick.setPadding(0, 0, 2, 0);
                    // Copied into finals so the listeners below capture this reply's values rather
                    // than the loop's later ones.
                    final String uid = subpost.getString("uid");
                    final String uname = subpost.getString("uname");
                    final String replyNickname = subpost.getString("c");
                    final String replyDate = subpost.getString("date");
                    final String replyId = subpost.getString("subid");
                    final String replyText = subpost.getString("t");
                    // Replies by "admin" get no handlers. The TextView is new on each bind, so
                    // there are no earlier handlers to clear, unlike the top-level nickname.
                    if (!subpost.getString("c").equals("admin")) {
                        subHeadNick.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppConfig.clearAdvertisingIdOnStop = false;
                                if (AppUtils.isOnline(context)) {
                                    Intent showuser = new Intent(context, ViewUser.class);
                                    showuser.putExtra("uid", uid);
                                    showuser.putExtra("uname", uname);
                                    showuser.putExtra("nname", replyNickname);
                                    context.startActivity(showuser);
                                } else
                                    AppUtils.showToast("Cannot view user in offline mode", context);
                            }
                        });

                        subHeadNick.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AppConfig.clearAdvertisingIdOnStop = false;
                                // The two branches differ only in the dialog theme. The menu
                                // indices mean the same as for top-level posts but act on this
                                // reply's id, date, text and author.
                                if (AppConfig.darkMode) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                                    builder.setTitle("Post by " + replyNickname + " (" + uname + ")");
                                    builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (i == 2) {
                                                if (replyText.length() > 0)
                                                    AppUtils.copyToClipboard(context, replyText, "Text copied to clipboard");
                                            }
                                            if (i == 0) {
                                                if (AppUtils.isOnline(context)) {
                                                    Intent showuser = new Intent(context, ViewUser.class);
                                                    showuser.putExtra("uid", uid);
                                                    showuser.putExtra("uname", uname);
                                                    showuser.putExtra("nname", replyNickname);
                                                    context.startActivity(showuser);
                                                } else
                                                    AppUtils.showToast("Cannot view user in offline mode", context);
                                            }
                                            if (i == 1) {
                                                if (AppUtils.isOnline(context)) {
                                                    Intent likesIntent = new Intent(context, ViewLikesNoLikes.class);
                                                    likesIntent.putExtra("postid", replyId);
                                                    likesIntent.putExtra("ltype", 1);
                                                    likesIntent.putExtra("pdate", replyDate);
                                                    likesIntent.putExtra("puser", replyNickname);
                                                    likesIntent.putExtra("puname", uname);
                                                    likesIntent.putExtra("ptext", replyText);
                                                    context.startActivity(likesIntent);
                                                } else
                                                    AppUtils.showToast("Cannot view likes/dislikes in offline mode", context);
                                            }
                                            if (i == 3) {
                                                dialogInterface.dismiss();
                                            }
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                    builder.setTitle("Post by " + replyNickname + " (" + uname + ")");
                                    builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (i == 2) {
                                                if (replyText.length() > 0)
                                                    AppUtils.copyToClipboard(context, replyText, "Text copied to clipboard");
                                            }
                                            if (i == 0) {
                                                if (AppUtils.isOnline(context)) {
                                                    Intent showuser = new Intent(context, ViewUser.class);
                                                    showuser.putExtra("uid", uid);
                                                    showuser.putExtra("uname", uname);
                                                    showuser.putExtra("nname", replyNickname);
                                                    context.startActivity(showuser);
                                                } else
                                                    AppUtils.showToast("Cannot view user in offline mode", context);
                                            }
                                            if (i == 1) {
                                                if (AppUtils.isOnline(context)) {
                                                    Intent likesIntent = new Intent(context, ViewLikesNoLikes.class);
                                                    likesIntent.putExtra("postid", replyId);
                                                    likesIntent.putExtra("ltype", 1);
                                                    likesIntent.putExtra("pdate", replyDate);
                                                    likesIntent.putExtra("puser", replyNickname);
                                                    likesIntent.putExtra("puname", uname);
                                                    likesIntent.putExtra("ptext", replyText);
                                                    context.startActivity(likesIntent);
                                                } else
                                                    AppUtils.showToast("Cannot view likes/dislikes in offline mode", context);
                                            }
                                            if (i == 3) {
                                                dialogInterface.dismiss();
                                            }
                                        }
                                    });
                                    builder.create().show();
                                }

                                return true;
                            }
                        });
                    }
                    subHeadNick.setLayoutParams(subHeadParams);
                    subHeadLayout.addView(subHeadNick);
                    TextView subHeadDate = new TextView(holder.context);
                    // setTextSize with a bare number is in sp, so the date is 8sp, next to a 12sp
                    // nickname.
                    subHeadDate.setTextSize(8);
                    subHeadDate.setText(subpost.getString("date"));
                    subHeadDate.setTextColor(dateColor);
                    subHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    left = 4;
                    top = 4;
                    right = 10;
                    bottom = 0;
                    subHeadParams.setMargins(left, top, right, bottom);
                    left = 4;
                    top = 0;
                    right = 2;
                    bottom = 2;
                    subHeadDate.setPadding(left, top, right, bottom);
                    subHeadDate.setLayoutParams(subHeadParams);
                    subHeadLayout.addView(subHeadDate);
                    // Only the exact value "1" adds the edited icon, which is 15dp high with its
                    // width taken from the drawable.
                    if (subpost.getString("edited").equals("1")) {
                        ImageView editView = new ImageView(holder.context);
                        subHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) AppUtils.dp2px(15, holder.context));
                        left = 0;
                        top = 8;
                        right = 12;
                        bottom = 0;
                        subHeadParams.setMargins(left, top, right, bottom);
                        editView.setLayoutParams(subHeadParams);
                        editView.setImageResource(R.drawable.ic_mode_edit_black_18dp28);
                        subHeadLayout.addView(editView);
                    }
                    // A non-empty "np" becomes the badge text. White is set first, then each
                    // branch picks the background, and dark mode sets AppConfig.colorWhite over
                    // the white.
                    if (!subpost.getString("np").equals("")) {
                        TextView newBadgeSub = new TextView(holder.context);
                        newBadgeSub.setTextSize(8);
                        newBadgeSub.setText(subpost.getString("np"));
                        newBadgeSub.setTextColor(Color.WHITE);
                        if (AppConfig.darkMode) {
                            newBadgeSub.setTextColor(AppConfig.colorWhite);
                            newBadgeSub.setBackgroundResource(R.drawable.is_new_dark_mode);
                            newBadgeSub.setPadding(7, 0, 7, 2);
                        } else {
                            newBadgeSub.setBackgroundResource(R.drawable.oval_button);
                            newBadgeSub.setPadding(7, 0, 7, 2);
                        }
                        subHeadLayout.addView(newBadgeSub);
                    }
                    holder.subPostsLayout.addView(subHeadLayout);
                    // The first header line is already attached to subPostsLayout, so the variable
                    // is reused for a new second line.
                    subHeadLayout = new LinearLayout(holder.context);
                    subHeadLayout.setOrientation(LinearLayout.HORIZONTAL);
                    subHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    left = 38;
                    top = 0;
                    right = 0;
                    bottom = 2;
                    subHeadParams.setMargins(left, top, right, bottom);
                    subHeadLayout.setLayoutParams(subHeadParams);
                    // Centres the handle, shield, badge, reputation and stars vertically, since
                    // their heights differ.
                    subHeadLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
                    if (subpost.getString("uname").length() > 0) {
                        TextView subHeadUserName = new TextView(holder.context);
                        subHeadUserName.setTextSize(9);
                        subHeadUserName.setText(subpost.getString("uname"));
                        subHeadUserName.setTextColor(userColor);
                        subHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        left = 0;
                        top = 0;
                        right = 8;
                        bottom = 0;
                        subHeadParams.setMargins(left, top, right, bottom);
                        left = 0;
                        top = 0;
                        right = 2;
                        bottom = 2;
                        subHeadUserName.setPadding(left, top, right, bottom);
                        subHeadUserName.setLayoutParams(subHeadParams);
                        subHeadLayout.addView(subHeadUserName);
                        // The shield is a 9dp square added right after the handle, and only for
                        // the exact handle "@admin".
                        if (subpost.getString("uname").equals("@admin")) {
                            float shdp = 9;    //ADMIN SHIELD
                            ImageView adshieldsub = new ImageView(holder.context);
                            subHeadParams = new LinearLayout.LayoutParams((int) AppUtils.dp2px(shdp, holder.context), (int) AppUtils.dp2px(shdp, holder.context));
                            adshieldsub.setImageResource(R.drawable.admin_shield);
                            adshieldsub.setLayoutParams(subHeadParams);
                            subHeadLayout.addView(adshieldsub);
                        }
                    }
                    // The badge is a 10dp square copied from verifiedIcon and tinted with the
                    // reply's "vericlr". A colour that will not parse throws and ends the bind.
                    if (subpost.getString("isver").equals("1")) { //VERIFIED
                        float vdp = 10;
                        if (verifiedIcon != null) {
                            ImageView vicon = new ImageView(holder.context);
                            subHeadParams = new LinearLayout.LayoutParams((int) AppUtils.dp2px(vdp, holder.context), (int) AppUtils.dp2px(vdp, holder.context));
                            left = 0;
                            top = 0;
                            right = (int) AppUtils.dp2px(3, holder.context);
                            bottom = 0;
                            subHeadParams.setMargins(left, top, right, bottom);
                            vicon.setLayoutParams(subHeadParams);
                            Drawable badge = verifiedIcon.getConstantState().newDrawable().mutate();
                            badge.setColorFilter(Color.parseColor(subpost.getString("vericlr")), PorterDuff.Mode.SRC_ATOP);
                            vicon.setImageDrawable(badge);
                            subHeadLayout.addView(vicon);
                        }
                    }
                    // Uses the same thresholds as the top-level badge. "-1" adds nothing, and
                    // unparseable values count as 0, so they get the light grey style.
                    if (!subpost.getString("myrep").equals("-1")) {
                        TextView repTextView = new TextView(holder.context);
                        repTextView.setTextSize(7);
                        repTextView.setText(subpost.getString("myrep"));
                        left = 4;
                        top = 0;
                        right = 4;
                        bottom = 0;
                        repTextView.setPadding(left, top, right, bottom);
                        float rep = 0;
                        try {
                            rep = Float.parseFloat(subpost.getString("myrep"));
                        } catch (Exception e) {
                        }
                        if (rep < 3) {
                            repTextView.setBackgroundResource(R.drawable.badge_ltgray);
                            repTextView.setTextColor(ContextCompat.getColor(holder.context, R.color.badgeltgray));
                        }
                        if (rep >= 3 && rep < 4.5) {
                            repTextView.setBackgroundResource(R.drawable.badge_dkgray);
                            repTextView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar50));
                        }
                        if (rep >= 4.5) {
                            repTextView.setBackgroundResource(R.drawable.badge_top);
                            repTextView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar));
                        }
                        subHeadLayout.addView(repTextView);
                    }
                    // Like the top-level stars, these are only considered when the reply has a
                    // handle. "mystar" must parse as an int, and a positive value adds a 70dp by
                    // 9dp WallStars view.
                    if (subpost.getString("uname").length() > 0) {
                        int mystar = Integer.parseInt(subpost.getString("mystar"));  //MY STAR
                        if (mystar > 0) {
                            WallStars stars = new WallStars(holder.context);
                            stars.setLayoutParams(new LinearLayout.LayoutParams((int) AppUtils.dp2px(70, holder.context), (int) AppUtils.dp2px(9, holder.context)));
                            stars.setStars(mystar, Color.parseColor(subpost.getString("mystarclr")), false);
                            subHeadLayout.addView(stars);
                        }
                    }
                    holder.subPostsLayout.addView(subHeadLayout);
                    // Built with the adapter's context field, while the surrounding reply views
                    // use holder.context.
                    WallPostObject subPostView = new WallPostObject(context);
                    subPostView.setPost(false, subpost.getString("subid"), subpost.getString("c"), subpost.getString("t"), subpost.getString("bp"), subpost.getString("type"),
                            subpost.getString("img"), subpost.getString("url"), subpost.getString("urlt"), subpost.getString("urltype"), subpost.getString("pa"),
                            subpost.getString("date"), subpost.getString("uid"), subpost.getString("uname"), subpost.getString("mentions"), subpost.getString("isalert"),
                            subpost.getString("pstxt"));
                    subHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    left = 38;
                    top = 0;
                    right = 4;
                    bottom = 4;
                    subHeadParams.setMargins(left, top, right, bottom);
                    subPostView.setLayoutParams(subHeadParams);
                    holder.subPostsLayout.addView(subPostView);
                    // Replies show likes unless bp is "1", while top-level posts show them only
                    // when bp is "0". For example, bp "2" gives a reply a likes row but gives a
                    // top-level post none.
                    if (!subpost.getString("bp").equals("1")) {
                        // A reply's Edit button depends only on "allowe". The top-level rule also
                        // requires the post to have no replies.
                        if (subpost.getString("allowe").equals("1")) {
                            LinearLayout likesRow = new LinearLayout(holder.context);
                            likesRow.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams editParams;
                            LikenolikeBox likesbox = new LikenolikeBox(holder.context, 34, subpost.getString("subid"), 0);
                            likesbox.setLikes(subpost.getString("likes"));
                            likesbox.setNoLikes(subpost.getString("nolikes"));
                            likesbox.setMyLike(subpost.getString("mylike"));
                            likesRow.addView(likesbox);
                            View view = new View(holder.context);
                            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                            likesRow.addView(view);
                            Button editBtn = new Button(holder.context, null, R.style.Button2);
                            editBtn.setBackgroundResource(R.drawable.button_selector2);
                            editBtn.setText("Edit");
                            editBtn.setTextSize(13);
                            editBtn.setAllCaps(false);
                            if (AppConfig.darkMode) {
                                editBtn.setTextColor(Color.WHITE);
                                Drawable editIcon = ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44);
                                editIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                editBtn.setCompoundDrawablesWithIntrinsicBounds(editIcon, null, null, null);
                            } else
                                editBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44), null, null, null);
                            editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            editParams.setMargins(0, 0, 22, (int) AppUtils.dp2px(14, holder.context));
                            editBtn.setLayoutParams(editParams);
                            editBtn.setPadding(8, 8, 8, 8);
                            editBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.isOnline(view.getContext())) {
                                        if (editListener != null) {
                                            // Sends the reply's subid together with the parent
                                            // row's bound position.
                                            editListener.onEdit(replyId, position);
                                        }
                                    } else
                                        AppUtils.showToast("Please go online to edit your post", view.getContext());
                                }
                            });
                            // Falls back to 120 seconds when "allowetime" does not parse, with the
                            // same int multiplication and bind-time start as the top-level button.
                            int editSeconds = 120;
                            try {
                                editSeconds = Integer.parseInt(subpost.getString("allowetime"));
                            } catch (Exception e) {
                            }
                            // Each reply's Edit button replaces hideHandler again, but every delay
                            // already posted stays queued and hides its own button.
                            holder.hideHandler = new android.os.Handler();
                            holder.hideHandler.postDelayed(new HideButtonRunnable(editBtn), editSeconds * 1000);
                            likesRow.addView(editBtn);
                            holder.subPostsLayout.addView(likesRow);
                        } else {
                            LikenolikeBox likesbox = new LikenolikeBox(holder.context, 34, subpost.getString("subid"), 0);
                            likesbox.setLikes(subpost.getString("likes"));
                            likesbox.setNoLikes(subpost.getString("nolikes"));
                            likesbox.setMyLike(subpost.getString("mylike"));
                            holder.subPostsLayout.addView(likesbox);
                        }
                    }
                }
                final String postId = posts.get(position).postId;
                // Only "en" and "gr" set the caption. Any other language leaves the text from the
                // layout or from an earlier bind.
                String langKey = AppConfig.language;
                if (langKey.equals("en")) {
                    holder.replyButton.setText("reply ");
                }
                if (langKey.equals("gr")) {
                    holder.replyButton.setText("απάντηση ");
                }

                if (AppConfig.darkMode) {
                    holder.replyButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                }
                // The reply handler has no online check, unlike report and scroll-to-end. It reads
                // replyListener at tap time.
                holder.replyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (replyListener != null) {
                            replyListener.onReply(postId, position);
                        }
                    }
                });
                holder.reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppUtils.isOnline(view.getContext())) {
                            if (reportListener != null) {
                                reportListener.onReport(postId);
                            }
                        } else
                            AppUtils.showToast("Please go online to be able to report this post", view.getContext());
                    }
                });
                // Sends the position captured at this bind. The button is only visible for rows
                // with more than five replies.
                holder.scrollToEndButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppUtils.isOnline(view.getContext())) {
                            if (scrollListener != null)
                                scrollListener.onScrollToEnd(position);
                        } else
                            AppUtils.showToast("Please go online to see the end of this post", view.getContext());
                    }
                });
            }
        } catch (Exception e) {
            // Any failure stops the bind where it happened, and only a debug log line is left
            // under the tag "jh".
            Log.d("jh", e.toString());
        }
    }

    /**
     * Fills a type-4 alert from WallPostItem fields that posts also use. nickname is the title,
     * userName the subtitle, date, text and image follow, url and urlTitle drive the action
     * button, newPost gives the title colour and bp the background colour. A parse or lookup
     * failure ends in the catch at the end.
     */
    private void bindAlertHolder(final AlertViewHolder holder, final int position) {
        try {
            holder.titleView.setText(posts.get(position).nickname);
            if (!posts.get(position).userName.equals("")) {
                holder.subtitleView.setText(posts.get(position).userName);
                holder.subtitleView.setTextColor(Color.DKGRAY);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else
                holder.subtitleView.setVisibility(View.GONE);
            if (!posts.get(position).date.equals("")) {
                holder.dateView.setText(posts.get(position).date);
                holder.dateView.setVisibility(View.VISIBLE);
            } else
                holder.dateView.setVisibility(View.GONE);
            // An empty newPost keeps the primary colour. Otherwise it must be a colour string such
            // as "#ff0000", or parseColor throws and the rest of the bind is skipped.
            if (posts.get(position).newPost.equals(""))
                holder.titleView.setTextColor(AppConfig.colorPrimary);
            else {
                holder.titleView.setTextColor(Color.parseColor(posts.get(position).newPost));
            }
            holder.textView.setTextColor(Color.DKGRAY);
            holder.textView.setText(posts.get(position).text);
            if (!posts.get(position).image.equals("")) {
                if (holder.imageView != null) {
                    // Loads through the adapter's context field with the nophoto placeholder and
                    // Glide's default caching.
                    Glide.with(context).load(posts.get(position).image).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.nophoto)).into(holder.imageView);
                    holder.imageView.setVisibility(View.VISIBLE);
                }
            } else
                holder.imageView.setVisibility(View.GONE);
            // The icon follows urlType: "0" and "1" a link, "2" mail, "3" a photo, "4" play, "5"
            // download, "6" a place, "7" a call. Any other value leaves no icon. Each lookup
            // catches OutOfMemoryError and other exceptions and falls back to no icon, so a failed
            // load never stops the bind.
            if (posts.get(position).url.length() > 0) {
                Drawable linkButtonIcon = null;
                if (posts.get(position).urlType.equals("0")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                if (posts.get(position).urlType.equals("1")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                if (posts.get(position).urlType.equals("2")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_mail_outline_black_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                if (posts.get(position).urlType.equals("3")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_photo_fullblack_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                if (posts.get(position).urlType.equals("4")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                if (posts.get(position).urlType.equals("5")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                if (posts.get(position).urlType.equals("6")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_place_black_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                if (posts.get(position).urlType.equals("7")) {
                    try {
                        linkButtonIcon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_18dp);
                    } catch (OutOfMemoryError e) {
                        linkButtonIcon = null;
                    } catch (Exception e) {
                        linkButtonIcon = null;
                    }
                }
                // In dark mode the icon is tinted white to match the white button text. Light mode
                // applies no filter.
                if (AppConfig.darkMode) {
                    holder.actionButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                    holder.actionButton.setTextColor(Color.WHITE);
                    if (linkButtonIcon != null)
                        linkButtonIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.actionButton.setBackgroundResource(R.drawable.buttonnewwhite);
                    holder.actionButton.setTextColor(Color.BLACK);
                }
                final String link = posts.get(position).url;
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(posts.get(position).urlTitle);
                if (linkButtonIcon != null)
                    holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(linkButtonIcon, null, null, null);
                // Opens the alert's url through ACTION_VIEW only when an app resolves it. Unlike
                // the ad links, there is no online check first.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (link.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            }
                        }
                    }
                });
            } else
                holder.actionButton.setVisibility(View.GONE);

            final String postId = posts.get(position).postId;
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // closedAlerts is created on first use. The postId is stored with a null value as
                    // a marker, and the map is saved to wallAlertsFile before the row is removed.
                    if (AppConfig.closedAlerts == null) {
                        AppConfig.closedAlerts = new HashMap<>();
                    }
                    // A postId already in closedAlerts is ignored, so a second tap before the row
                    // disappears neither saves nor removes again.
                    if (!AppConfig.closedAlerts.containsKey(postId)) {
                        AppConfig.closedAlerts.put(postId, null);
                        AppUtils.saveMap(AppConfig.closedAlerts, view.getContext(), AppConfig.wallAlertsFile);
                        // Uses getAdapterPosition at tap time rather than the bound position, so
                        // the current row is removed even after earlier rows have shifted.
                        removeItem(holder.getAdapterPosition());
                    }
                }
            });
            // An empty bp gives a white background. Any other value must parse as a colour, or the
            // bind ends in the catch below.
            if (posts.get(position).bp.equals(""))
                holder.alertLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            else {
                holder.alertLayout.setBackgroundColor(Color.parseColor(posts.get(position).bp));
            }
        } catch (Exception e) {
            Log.d("wallalert", e.toString());
        }
    }

    public void removeItem(int position) {
        // The list entry is removed before notifyItemRemoved so getItemCount already matches when
        // RecyclerView reacts. position must be in 0..size-1, or remove throws
        // IndexOutOfBoundsException. The rows after it are rebound, so their listeners get their
        // new positions.
        posts.remove(position);
        notifyItemRemoved(position);
        // With six rows, removing index 2 leaves five, so the range starts at 2 with a count of 3
        // and covers new positions 2, 3 and 4.
        notifyItemRangeChanged(position, posts.size() - position);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so it always matches the list as it is now.
        return posts.size();
    }

    /**
     * Holds the Edit button weakly, so a pending hide does not keep a dropped row's views alive.
     * If the button has been collected, run does nothing. After a rebind the old button is
     * detached from the row, so hiding it changes nothing on screen.
     */
    private static class HideButtonRunnable implements Runnable {
        WeakReference<Button> buttonRef;

        public HideButtonRunnable(Button button) {
            this.buttonRef = new WeakReference<>(button);
        }

        @Override
        public void run() {
            Button button = buttonRef.get();
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }
}
