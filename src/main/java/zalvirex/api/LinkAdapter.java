/*
 * Renders a RecyclerView list of LinkItem rows in three view types: link rows (type 1), ad rows
 * styled from a JSON object (type 2), and a com.facebook.ads native banner (type 20).
 * getItemViewType reads each item's viewType, onCreateViewHolder picks a holder and a layout from
 * that type and the list style, and onBindViewHolder fills the holder from the item at that
 * position. The list style lives in a static field that the constructor overwrites and that the
 * holders and bind code read, so every adapter instance in the process shares the last style set.
 * The item list is held by reference, and the mutators at the end notify the RecyclerView after
 * each change.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, not a copy. Any change made to it from outside must be followed by
     * a notify call, and getItems hands this same list back.
     */
    List<LinkItem> items;
    /**
     * Static, so every LinkAdapter and holder shares one value. "0" selects the linkitem layouts,
     * "1" the card layouts and "2" the timeline layouts, and any other value falls back to the "0"
     * layouts in onCreateViewHolder. Holders read it in their constructors, so it must be set
     * before the first holder is created.
     */
    static String listStyle="0";
    /**
     * Passed to each NativeBannerAdViewHolder. An empty string turns the native banner off.
     */
    String placementId="";
    /**
     * When false, link rows hide the main image and no image request is made.
     */
    boolean showImages=true;

    /**
     * Assigning the static style here also changes the style seen by any other adapter that is
     * still alive.
     */
    public LinkAdapter(List<LinkItem> items,String listStyle, boolean showImages, String placementId) {
        this.items = items;
        LinkAdapter.listStyle = listStyle;
        this.showImages = showImages;
        this.placementId = placementId;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Holds one link row's views, found once here so that each bind needs no findViewById calls.
     */
    public static class LinkViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView image;
        ImageView sourceImage;
        CardView cardView;
        TextView title;
        TextView source;
        TextView date;
        TextViewTimeline prettyDate;
        TextView headTitle;
        TextView adLabel;
        TextView adButton;
        int dimTextColor = Color.LTGRAY;
        int grayTextColor = Color.LTGRAY;

        /**
         * Runs once per inflated row. The style is read at this point, so a style change only
         * affects holders built afterwards.
         */
        LinkViewHolder(View itemView) {
            super(itemView);
            context=itemView.getContext();
            image = itemView.findViewById(R.id.linkimg);
            sourceImage= itemView.findViewById(R.id.linkimgsource);
            // Only non-"0" styles look up a card. In style "0" cardView stays null, which is why
            // every use in binding checks it for null first.
            if(!listStyle.equals("0"))
                cardView = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.linktitle);
            source = itemView.findViewById(R.id.linksource);
            date = itemView.findViewById(R.id.linkdate);
            prettyDate = itemView.findViewById(R.id.linkprettydate);
            headTitle = itemView.findViewById(R.id.headtitle);
            adLabel = itemView.findViewById(R.id.ladindi);
            adButton = itemView.findViewById(R.id.linkadbutton);
            // These parsed values replace the LTGRAY defaults. dimTextColor colors dimmed rows,
            // and grayTextColor colors a pretty date whose highlight flag is not "1".
            dimTextColor = Color.parseColor("#a1a1a1");
            grayTextColor = Color.parseColor("#808080");
        }
    }

    /**
     * Same lookups as LinkViewHolder, except that the small icon view is typed as a clickable
     * ImageButton (actionImage) and the label comes from adlabelsmall. Case 2 of onBindViewHolder
     * fills it from the item's adData.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView image;
        ImageButton actionImage;
        CardView cardView;
        TextView title;
        TextView source;
        TextView date;
        TextViewTimeline prettyDate;
        TextView headTitle;
        TextView adLabel;
        TextView adButton;
        int dimTextColor = Color.LTGRAY;
        int grayTextColor = Color.LTGRAY;

        /**
         * The view ids match the link row's, so the ad layouts reuse the link row's field names
         * for different content (date holds the large label, source the body text).
         */
        AdViewHolder(View itemView) {
            super(itemView);
            context=itemView.getContext();
            image = itemView.findViewById(R.id.linkimg);
            actionImage= itemView.findViewById(R.id.linkimgsource);
            if(!listStyle.equals("0"))
                cardView = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.linktitle);
            source = itemView.findViewById(R.id.linksource);
            date = itemView.findViewById(R.id.linkdate);
            prettyDate = itemView.findViewById(R.id.linkprettydate);
            headTitle = itemView.findViewById(R.id.headtitle);
            adLabel = itemView.findViewById(R.id.adlabelsmall);
            adButton = itemView.findViewById(R.id.linkadbutton);
            dimTextColor = Color.parseColor("#a1a1a1");
            grayTextColor = Color.parseColor("#808080");
        }
    }

    /**
     * Requests a native banner ad as soon as the holder is built, not when it is bound.
     * onBindViewHolder has no case for type 20, so the ad stays with this holder at whatever
     * position it is reused.
     */
    public static class NativeBannerAdViewHolder extends RecyclerView.ViewHolder {
        private NativeBannerAd nativeBannerAd;
        RelativeLayout adChoicesContainer;
        NativeAdLayout adLayout;

        /**
         * The placement id is passed in because this static nested class cannot read the adapter's
         * instance field.
         */
        NativeBannerAdViewHolder(View itemView, String placementId) {
            super(itemView);

            // Ads run only when the placement id is non-empty, and not when flagCt is true while
            // flagCu is false. For example, flagCt=true with flagCu=false gives no ad, while
            // flagCt=false loads one whatever flagCu is.
            boolean showFbAds=false;
            if(!placementId.equals("")&& !(AppConfig.flagCt && !AppConfig.flagCu))
                showFbAds=true;
            if (showFbAds) {
                // Any exception or VerifyError raised while building or requesting the ad is
                // swallowed, leaving the row as the empty inflated container. VerifyError is the
                // JVM error thrown when a class fails bytecode verification.
                try {
                    if(itemView.getContext()!=null) {
                        // Instantiate a NativeBannerAd object.
                        nativeBannerAd = new NativeBannerAd(itemView.getContext(),
                                placementId);
                        // All view work happens in onAdLoaded. The other callbacks only log.
                        NativeAdListener nativeAdListener = new NativeAdListener() {

                            @Override
                            public void onMediaDownloaded(Ad ad) {
                                Log.e("fbnativead", "Native ad finished downloading all assets.");
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                // Native ad failed to load
                                Log.e("fbnativead", "Native ad failed to load: " + adError.getErrorMessage());
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                // Ignore callbacks for an ad other than the current one

                                if (nativeBannerAd == null || nativeBannerAd != ad) {
                                    return;
                                }

                                // Unregister last ad
                                nativeBannerAd.unregisterView();

                                // The inflated ad view is appended to the container each time a
                                // matching load arrives. Only one loadAd call is made per holder.
                                adLayout = itemView.findViewById(R.id.native_banner_ad_container);
                                LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                                // Passing false makes inflate return the LinearLayout itself
                                // rather than the container, which the cast and the later
                                // findViewById calls depend on. addView then attaches it by hand.
                                LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fb_native_ad_banner_layout, adLayout, false);
                                if (AppConfig.darkMode) {
                                    adView.setBackgroundColor(AppConfig.colorCard);
                                }
                                // The dark-mode tint is applied before the view is attached, so it
                                // is already colored when it first appears.
                                adLayout.addView(adView);

                                // Add the AdOptionsView
                                adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                                // The options view is built from both the ad and the layout. The
                                // choices container is cleared before adding it, so only one
                                // options view sits at index 0.
                                AdOptionsView adOptionsView = new AdOptionsView(itemView.getContext(), nativeBannerAd, adLayout);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Create native UI using the ad metadata.
                                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                                // The title follows the same color rule as link titles: white in
                                // dark mode, otherwise the primary color, or dark gray when
                                // blackTextLinks is set.
                                if (AppConfig.darkMode) {
                                    nativeAdTitle.setTextColor(Color.WHITE);
                                } else {
                                    if (!AppConfig.blackTextLinks) {
                                        nativeAdTitle.setTextColor(AppConfig.colorPrimary);
                                    } else {
                                        nativeAdTitle.setTextColor(Color.DKGRAY);
                                    }
                                }
                                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                                MediaView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
                                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                                // Set the Text.
                                nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
                                // INVISIBLE rather than GONE keeps the button's space in the row
                                // when the ad has no call to action.
                                nativeAdCallToAction.setVisibility(
                                        nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                                // The title view shows the advertiser name, not an ad headline.
                                nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
                                nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
                                sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

                                // Dark mode overrides the layout's colors and swaps the button for
                                // the dark outline drawable. The icon view gets the card color so
                                // it blends with the row.
                                if (AppConfig.darkMode) {
                                    sponsoredLabel.setTextColor(Color.LTGRAY);
                                    nativeAdSocialContext.setTextColor(Color.LTGRAY);
                                    nativeAdCallToAction.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                                    nativeAdCallToAction.setTextColor(Color.WHITE);
                                    nativeAdIconView.setBackgroundColor(AppConfig.colorCard);
                                }

                                // Register the Title and CTA button to listen for clicks.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdCallToAction);
                                // Only the title and the call-to-action button are registered as
                                // clickable. adView is the ad's container and nativeAdIconView its
                                // icon media view.
                                nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
                                // In style "0" the row gets the ripple drawable as its background,
                                // as light-mode link rows do.
                                if(listStyle.equals("0"))
                                    itemView.setBackgroundResource(R.drawable.ripple);
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                // Native ad clicked
                                Log.d("fbnativead", "Native ad clicked!");
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                                // Native ad impression
                                Log.d("fbnativead", "Native ad impression logged!");
                            }
                        };

                        // Request an ad
                        nativeBannerAd.loadAd(
                                nativeBannerAd.buildLoadAdConfig()
                                        .withAdListener(nativeAdListener)
                                        .build());
                    }
                }catch (Exception | VerifyError e){

                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // vh stays null for any view type other than 1, 2 and 20.
        RecyclerView.ViewHolder vh=null;
        LayoutInflater inf=LayoutInflater.from(parent.getContext());
        // Type 1 is a link row and type 2 a JSON-driven ad row, each with one layout per list
        // style. Type 20 is the native banner, whose layout does not depend on the style.
        switch (viewType) {
            case 1:
                int layout;
                switch (listStyle) {
                    case "0":
                        layout = R.layout.linkitem;
                        break;
                    case "1":
                        layout = R.layout.linkitemcard;
                        break;
                    case "2":
                        layout = R.layout.linkitemtimeline;
                        break;
                    default:
                        layout = R.layout.linkitem;
                }
                View v = inf.inflate(layout, parent, false);
                vh =new LinkViewHolder(v);
                break;
            case 2:
            // layout and v are declared in case 1 but are in scope for the whole switch body, so
            // the later cases only assign them. Unknown styles again use the "0" layout.
            switch (listStyle) {
                case "0":
                    layout = R.layout.linkitemad;
                    break;
                case "1":
                    layout = R.layout.linkitemcardad;
                    break;
                case "2":
                    layout = R.layout.linkitemtimelinead;
                    break;
                default:
                    layout = R.layout.linkitemad;
            }
            v = inf.inflate(layout, parent, false);
            vh =new AdViewHolder(v);
            break;
            case 20:
                // The placement id goes to the holder, which decides from it and AppConfig whether
                // to request an ad at all.
                v = inf.inflate(R.layout.fb_native_ad_banner, parent, false);
                vh =new NativeBannerAdViewHolder(v, placementId);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Binding is chosen by the holder's view type. Type 20 has no case because its holder
        // loads its ad when it is constructed.
        switch (vh.getItemViewType()) {
            case 1:
                LinkViewHolder holder = (LinkViewHolder) vh;
                // Any exception while binding a link row is logged and the rest of the bind is
                // skipped, leaving the holder partly updated.
                try {
                    // With images on, a non-empty imageUrl loads through Glide with the nophoto
                    // placeholder, and the source icon shows when it is non-zero. An empty url
                    // hides the main image and shows only a non-zero source icon. For example,
                    // imageUrl "" with sourceIcon 0 hides both views.
                    if(showImages){
                        if(!items.get(position).imageUrl.equals("")){
                            if (listStyle.equals("0")) {
                                // Style "0" fits the image without centerCrop. The other styles
                                // crop to fill before the corner transform.
                                Glide.with(holder.context).load(items.get(position).imageUrl).apply(new RequestOptions().transform(new RoundedCornersTransform(16, 0)).placeholder(R.drawable.nophoto)).into(holder.image);
                            } else {
                                Glide.with(holder.context).load(items.get(position).imageUrl).apply(new RequestOptions().centerCrop().transform(new RoundedCornersTransform(16, 0)).placeholder(R.drawable.nophoto)).into(holder.image);
                            }
                            // sourceIcon 0 means no icon resource, so the view is hidden. Any
                            // other value is taken as a drawable resource id.
                            if(items.get(position).sourceIcon==0)
                                holder.sourceImage.setVisibility(View.GONE);
                            else {
                                holder.sourceImage.setImageResource(items.get(position).sourceIcon);
                                holder.sourceImage.setVisibility(View.VISIBLE);
                            }
                        } else{
                            if(items.get(position).sourceIcon==0){
                                holder.image.setVisibility(View.GONE);
                                holder.sourceImage.setVisibility(View.GONE);
                            }else{
                                holder.image.setVisibility(View.GONE);
                                holder.sourceImage.setImageResource(items.get(position).sourceIcon);
                                holder.sourceImage.setVisibility(View.VISIBLE);
                            }
                        }
                    }


                    // Makes the main image visible again on a recycled holder whose previous item
                    // had no url.
                    if(showImages&&!items.get(position).imageUrl.equals(""))
                        holder.image.setVisibility(View.VISIBLE);
                    // With images off, the main image is hidden here. The source icon's visibility
                    // is left as it was.
                    if(!showImages)
                        holder.image.setVisibility(View.GONE);

                    // Dark mode fixes the title and source colors. Otherwise the item's own colors
                    // apply, with dark gray titles when blackTextLinks is set. The dim step
                    // further down can still override these colors.
                    if (AppConfig.darkMode) {
                        holder.title.setTextColor(Color.WHITE);
                        holder.source.setTextColor(Color.LTGRAY);
                    } else {
                        if (!AppConfig.blackTextLinks) {
                            holder.title.setTextColor(items.get(position).titleColor);
                        } else {
                            holder.title.setTextColor(Color.DKGRAY);
                        }
                        holder.source.setTextColor(items.get(position).sourceColor);
                    }
                    holder.title.setText(items.get(position).title);
                    holder.source.setText(items.get(position).source);
                    // An empty source string hides the source line. The type branches below may
                    // set its visibility again.
                    if(items.get(position).source.equals(""))
                        holder.source.setVisibility(View.GONE);
                    else
                        holder.source.setVisibility(View.VISIBLE);

                    // Type "0" rows act as section headers. The card, title, source and date are
                    // hidden, and headTitle shows the title in the source color on a transparent
                    // background.
                    if (items.get(position).type.equals("0")) {
                        if (!listStyle.equals("")&&holder.cardView!=null)
                            holder.cardView.setVisibility(View.GONE);
                        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        holder.headTitle.setText(items.get(position).title);
                        holder.headTitle.setVisibility(View.VISIBLE);
                        holder.headTitle.setTextColor(items.get(position).sourceColor);
                        holder.title.setVisibility(View.GONE);
                        holder.source.setVisibility(View.GONE);
                        holder.date.setVisibility(View.GONE);
                        // hideMarker and timelineMode are set as fields directly on every bind,
                        // because this holder may later be reused for another kind of row.
                        holder.prettyDate.hideMarker=1;
                        // In timeline style the pretty date view stays visible with empty text.
                        // Other styles hide it.
                        if (listStyle.equals("2")){
                            holder.prettyDate.setVisibility(View.VISIBLE);
                            holder.prettyDate.setText("");
                        }else {
                            holder.prettyDate.setVisibility(View.GONE);
                        }
                    } else if (items.get(position).type.equals("-1")) {
                        // Type "-1" rows keep the title and source views but clear the title and
                        // date text. The source is shown at text size 13, and the card is shown in
                        // non-"0" styles.
                        holder.headTitle.setVisibility(View.GONE);
                        holder.title.setText("");
                        holder.date.setText("");
                        holder.title.setVisibility(View.VISIBLE);
                        holder.source.setTextSize(13);
                        holder.source.setVisibility(View.VISIBLE);
                        holder.prettyDate.hideMarker=1;
                        if (listStyle.equals("2")){
                            holder.prettyDate.setVisibility(View.VISIBLE);
                            holder.prettyDate.setText("");
                        }else {
                            holder.prettyDate.setVisibility(View.GONE);
                        }
                        if (!listStyle.equals("0")&&holder.cardView!=null)
                            holder.cardView.setVisibility(View.VISIBLE);
                    } else {
                        // All other types are ordinary link rows: the source at size 9, the date
                        // and pretty date shown, and the header hidden.
                        holder.source.setTextSize(9);
                        holder.headTitle.setVisibility(View.GONE);
                        holder.title.setVisibility(View.VISIBLE);
                        holder.source.setVisibility(View.VISIBLE);
                        holder.date.setVisibility(View.VISIBLE);
                        holder.date.setText(items.get(position).date);
                        holder.prettyDate.hideMarker=0;
                        // Timeline style turns timelineMode on and hides the marker for types
                        // "200", "300" and "600". Every other style uses timelineMode 0 and keeps
                        // the marker.
                        if (listStyle.equals("2")){
                            if(items.get(position).type.equals("200")||items.get(position).type.equals("300")||items.get(position).type.equals("600"))
                                holder.prettyDate.hideMarker=1;
                            holder.prettyDate.timelineMode=1;
                        }else
                            holder.prettyDate.timelineMode=0;
                        holder.prettyDate.setVisibility(View.VISIBLE);
                        // Example: "Today|1" shows "Today" in white in dark mode, or else in the
                        // item's title color. "Today|0" shows it in grayTextColor. An empty
                        // prettyDate leaves the view's text and color untouched.
                        if(!items.get(position).prettyDate.equals("")){
                            // format: "<date text>|<highlight flag>"
                            String[] dateonly=items.get(position).prettyDate.split("\\|");
                            holder.prettyDate.setText(dateonly[0]);
                            // adButton receives the same text and color, but it is hidden a few
                            // lines below on ordinary link rows.
                            holder.adButton.setText(dateonly[0]);
                            if(dateonly[1].equals("1")){
                                if (AppConfig.darkMode){
                                    holder.prettyDate.setTextColor(Color.WHITE);
                                    holder.adButton.setTextColor(Color.WHITE);
                                }else {
                                    holder.prettyDate.setTextColor(items.get(position).titleColor);
                                    holder.adButton.setTextColor(items.get(position).titleColor);
                                }
                            }else {
                                holder.prettyDate.setTextColor(holder.grayTextColor);
                                holder.adButton.setTextColor(Color.DKGRAY);
                            }
                        }
                        // Card rows show their card, given colorCard as background in dark mode.
                        // Style "0" rows instead set the row background itself: colorCard in dark
                        // mode, otherwise the ripple drawable.
                        if (!listStyle.equals("0")&&holder.cardView!=null) {
                            holder.cardView.setVisibility(View.VISIBLE);
                            if(AppConfig.darkMode)
                                holder.cardView.setBackgroundColor(AppConfig.colorCard);

                        }
                        if(listStyle.equals("0")) {
                            if (AppConfig.darkMode)
                                holder.itemView.setBackgroundColor(AppConfig.colorCard);
                            else
                                holder.itemView.setBackgroundResource(R.drawable.ripple);
                        }
                        // The ad label and ad button are hidden on ordinary link rows. Header and
                        // "-1" rows do not touch them.
                        holder.adLabel.setVisibility(View.GONE);
                        holder.adButton.setVisibility(View.GONE);
                        holder.prettyDate.setVisibility(View.VISIBLE);
                    }
                    // The holder may have shown a dimmed row before, so both alphas start at 255.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // setImageAlpha exists from API 16 (Jelly Bean). Older versions fall back
                        // to ImageView.setAlpha(int), which takes the same 0 to 255 range.
                        holder.image.setImageAlpha(255);
                        holder.sourceImage.setImageAlpha(255);
                    }
                    else {
                        holder.image.setAlpha(255);
                        holder.sourceImage.setAlpha(255);
                    }
                    // Only items with dimmable "1" are dimmed; dimmed is set by dimItem, the tap
                    // handler and the loader.
                    if(items.get(position).dimmable.equals("1")) {
                        // A dimmed item draws all four text views in dimTextColor and its images
                        // at alpha 100 out of 255. The source icon is only dimmed while it is
                        // visible.
                        if (items.get(position).dimmed == 1) {
                            holder.title.setTextColor(holder.dimTextColor);
                            holder.source.setTextColor(holder.dimTextColor);
                            holder.prettyDate.setTextColor(holder.dimTextColor);
                            holder.date.setTextColor(holder.dimTextColor);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                holder.image.setImageAlpha(100);
                                if(holder.sourceImage.getVisibility()==View.VISIBLE)
                                    holder.sourceImage.setImageAlpha(100);
                            }
                            else {
                                holder.image.setAlpha(100);
                                if(holder.sourceImage.getVisibility()==View.VISIBLE)
                                    holder.sourceImage.setAlpha(100);
                            }
                        }else {
                            // A dimmable item that is not dimmed sets the main image back to full
                            // alpha. Its text colors keep the values set earlier in this bind.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                holder.image.setImageAlpha(255);
                            else
                                holder.image.setAlpha(255);
                        }
                    }
                }catch (Exception e){Log.d("jh",e.toString());}
                break;
            case 2:
                // Every adData field is read with getString, which throws JSONException when a key
                // is absent. One missing key therefore aborts this whole bind through the empty
                // catch at the end of this case.
                AdViewHolder adHolder = (AdViewHolder) vh;
                try {
                    // A null adData leaves the row exactly as it was inflated or last bound.
                    JSONObject adData=items.get(position).adData;
                    if(adData!=null){
                        String img=adData.getString("img");
                        String label = adData.getString("label");
                        String labelSmall = adData.getString("labelsmall");
                        String title = adData.getString("title");
                        String text = adData.getString("text");
                        String action = adData.getString("action");
                        String aTBold = adData.getString("actiontbold");
                        String aBColor = adData.getString("actionbcolor");
                        String aTColor = adData.getString("actiontcolor");
                        String lblTColor = adData.getString("lbltcolor");
                        String lblBColor = adData.getString("lblbcolor");
                        String lblssTColor = adData.getString("lblsmalltcolor");
                        String lblssBColor = adData.getString("lblsmallbcolor");
                        String ttlTColor = adData.getString("titlecolor");
                        String txtTColor = adData.getString("textcolor");
                        String bground = adData.getString("background");
                        String url1 = adData.getString("url1");
                        String url2 = adData.getString("url2");
                        String adsTitle = adData.getString("adsby");
                        String adsITColor = adData.getString("adsbytcolor");
                        String adsIBColor = adData.getString("adsbybcolor");
                        String byUrl = adData.getString("adsbyurl");
                        int iColor,bColor;

                        // Color styling sits in its own try because Color.parseColor throws on a
                        // string it cannot parse. A bad color skips the rest of the styling but
                        // still lets the text, image and click handling below run.
                        try {
                            // Dark mode uses a fixed palette and ignores the JSON colors, except
                            // adsbytcolor, which tints the icon.
                            if(AppConfig.darkMode) {
                                if (listStyle.equals("0"))
                                    adHolder.itemView.setBackgroundColor(AppConfig.colorCard);
                                adHolder.adButton.setTextColor(Color.WHITE);
                                adHolder.adButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                                adHolder.date.setTextColor(Color.GRAY);
                                adHolder.adLabel.setTextColor(Color.LTGRAY);
                                adHolder.adLabel.setBackgroundResource(R.drawable.roundshapealert_ad_dark_mode);
                                adHolder.title.setTextColor(Color.WHITE);
                                adHolder.source.setTextColor(Color.LTGRAY);
                                iColor=Color.parseColor(adsITColor);
                                adHolder.actionImage.setColorFilter(iColor);
                                adHolder.actionImage.setBackgroundColor(AppConfig.colorCard);
                            }else{
                                if(listStyle.equals("0")) {
                                    // A "#ffffff" background uses the ripple drawable instead of a
                                    // flat color. The match is exact, so "#FFFFFF" takes the
                                    // flat-color path.
                                    if (bground.equals("#ffffff"))
                                        adHolder.itemView.setBackgroundResource(R.drawable.ripple);
                                    else{
                                        int backgroundColor = Color.parseColor(bground);
                                        adHolder.itemView.setBackgroundColor(backgroundColor);
                                    }
                                }
                                int buttonColor = Color.parseColor(aBColor);
                                iColor=Color.parseColor(aTColor);
                                adHolder.adButton.setTextColor(iColor);
                                // The date view carries the large label here, so it takes
                                // lbltcolor as its text color and lblbcolor as its background.
                                int dateColor=Color.parseColor(lblTColor);
                                adHolder.date.setTextColor(dateColor);
                                dateColor=Color.parseColor(lblBColor);
                                adHolder.date.setBackgroundColor(dateColor);
                                int adColor=Color.parseColor(lblssTColor);
                                adHolder.adLabel.setTextColor(adColor);
                                adColor=Color.parseColor(lblssBColor);
                                // setBackground exists from API 16. Only there do the small label
                                // and the button get rounded PaintDrawable backgrounds with corner
                                // radius 8; older versions get flat background colors.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    PaintDrawable shape = new PaintDrawable(adColor);
                                    shape.setCornerRadius(8);
                                    adHolder.adLabel.setBackground(shape);
                                    shape = new PaintDrawable(buttonColor);
                                    shape.setCornerRadius(8);
                                    adHolder.adButton.setBackground(shape);
                                }else {
                                    adHolder.adLabel.setBackgroundColor(adColor);
                                    adHolder.adButton.setBackgroundColor(buttonColor);
                                }
                                // With blackTextLinks set, the JSON title and text colors are
                                // skipped in favor of dark gray and the item's sourceColor.
                                if (!AppConfig.blackTextLinks) {
                                    int ttlColor=Color.parseColor(ttlTColor);
                                    adHolder.title.setTextColor(ttlColor);
                                    int txtColor=Color.parseColor(txtTColor);
                                    adHolder.source.setTextColor(txtColor);
                                }else {
                                    adHolder.title.setTextColor(Color.DKGRAY);
                                    adHolder.source.setTextColor(items.get(position).sourceColor);
                                }
                                // The icon's tint and background come from the adsby colors in
                                // light mode.
                                iColor=Color.parseColor(adsITColor);
                                adHolder.actionImage.setColorFilter(iColor);
                                bColor=Color.parseColor(adsIBColor);
                                adHolder.actionImage.setBackgroundColor(bColor);
                            }
                        }catch (Exception ignored){}

                        // Each text is set and shown only when it is non-empty. An empty value
                        // does not hide the view.
                        if(title.length()>0){
                            adHolder.title.setText(title);
                            adHolder.title.setVisibility(View.VISIBLE);
                        }
                        if(text.length()>0){
                            adHolder.source.setText(text);
                            adHolder.source.setVisibility(View.VISIBLE);
                        }
                        if(label.length()>0){
                            adHolder.date.setText(label);
                            adHolder.date.setVisibility(View.VISIBLE);
                        }
                        // A non-empty adsby value shows actionImage. A non-empty adsbyurl also
                        // makes a tap on the icon open that url.
                        if(adsTitle.length()>0) {
                            adHolder.actionImage.setVisibility(View.VISIBLE);
                            if(byUrl.length()>0 && adHolder.actionImage !=null) {
                                adHolder.actionImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // resolveActivity returns null when no installed app
                                        // handles the intent, and checking it avoids
                                        // ActivityNotFoundException from startActivity. Unlike the
                                        // url2 listeners, this one does not consult
                                        // AppUtils.canOpenLink.
                                        if (byUrl.length() > 0) {
                                            Uri webpage = Uri.parse(byUrl);
                                            Intent goTo = new Intent(Intent.ACTION_VIEW, webpage);
                                            if (goTo.resolveActivity(view.getContext().getPackageManager()) != null) {
                                                view.getContext().startActivity(goTo);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        if(action.length()>0){
                            adHolder.adButton.setText(action);
                            adHolder.adButton.setVisibility(View.VISIBLE);
                            // actiontbold "0" gives the default typeface. Any other value,
                            // including an empty one, gives bold.
                            if(aTBold.equals("0"))
                                adHolder.adButton.setTypeface(Typeface.DEFAULT);
                            else
                                adHolder.adButton.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                        // Timeline style shows the literal text "Ad" in the pretty date view and
                        // hides the small label. Other styles hide the pretty date and show
                        // labelsmall when it is set.
                        if (listStyle.equals("2")){
                            adHolder.prettyDate.setVisibility(View.VISIBLE);
                            adHolder.prettyDate.setText("Ad");
                            adHolder.adLabel.setVisibility(View.GONE);
                        }else {
                            adHolder.prettyDate.setVisibility(View.GONE);
                            adHolder.prettyDate.setText("");
                            if(labelSmall.length()>0){
                                adHolder.adLabel.setText(labelSmall);
                                adHolder.adLabel.setVisibility(View.VISIBLE);
                            }
                        }
                        // Style "0" rounds the image corners. Card and timeline styles center-crop
                        // without rounding. DiskCacheStrategy.DATA caches the downloaded source
                        // data, not the transformed result.
                        if(img.length()>0) {
                            if (listStyle.equals("0")) {
                               Glide.with(adHolder.context).load(img).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).transform(new RoundedCornersTransform(16, 0)).placeholder(R.drawable.nophoto)).into(adHolder.image);
                            } else {
                                Glide.with(adHolder.context).load(img).apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.nophoto)).into(adHolder.image);
                            }
                            adHolder.image.setVisibility(View.VISIBLE);
                        }
                        if(url1.length()>0) {
                            // impressionSent lives on the LinkItem itself, so scrolling the row
                            // away and back does not report again. A new LinkItem carrying the
                            // same ad starts again at 0.
                            if(items.get(position).impressionSent==0) {
                                // report the impression once per item
                                String impressionUrl =url1 + "&imp=yes&os=android&advid="+AppConfig.advertisingId;

                                // The impression url is url1 with imp, os and advid parameters
                                // appended after "&". The task also receives
                                // AppConfig.clientSecret as its second argument.
                                AdImpressionTracker.ImpressionTask impressionTask = new AdImpressionTracker.ImpressionTask(adHolder.context);
                                impressionTask.execute(impressionUrl,AppConfig.clientSecret);
                                // Set right after the task is started, so later binds of this item
                                // skip the report.
                                items.get(position).impressionSent=1;
                            }
                        }
                        // url2 is the click target. The same opener is attached to the image, the
                        // button, the title, the source, the whole row and, in non-"0" styles, the
                        // card. Each opener acts only when AppUtils.canOpenLink returns true and
                        // an activity resolves the intent.
                        if(url2.length()>0) {

                            adHolder.image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.canOpenLink(view.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent goTo = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (goTo.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(goTo);
                                        }
                                    }
                                }
                            });
                            adHolder.adButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.canOpenLink(view.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent goTo = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (goTo.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(goTo);
                                        }
                                    }
                                }
                            });

                            adHolder.title.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.canOpenLink(view.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent goTo = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (goTo.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(goTo);
                                        }
                                    }
                                }
                            });

                            adHolder.source.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.canOpenLink(view.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent goTo = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (goTo.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(goTo);
                                        }
                                    }
                                }
                            });

                            // These listeners are replaced on every bind with a non-empty url2,
                            // and each captures that bind's url2, so a recycled row opens its
                            // current item's url.
                            if(adHolder.itemView!=null){
                                adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (AppUtils.canOpenLink(view.getContext())) {
                                            Uri webpage = Uri.parse(url2);
                                            Intent goTo = new Intent(Intent.ACTION_VIEW, webpage);
                                            if (goTo.resolveActivity(view.getContext().getPackageManager()) != null) {
                                                view.getContext().startActivity(goTo);
                                            }
                                        }
                                    }
                                });
                            }

                            // cardView is null in style "0", so the card listener is only attached
                            // in the other styles.
                            if(!listStyle.equals("0")&&adHolder.cardView!=null) {
                                adHolder.cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (AppUtils.canOpenLink(view.getContext())) {
                                            Uri webpage = Uri.parse(url2);
                                            Intent goTo = new Intent(Intent.ACTION_VIEW, webpage);
                                            if (goTo.resolveActivity(view.getContext().getPackageManager()) != null) {
                                                view.getContext().startActivity(goTo);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }catch (Exception e){}
                break;
        }
    }

    @Override
    public int getItemViewType (int position) {
        // The view type is stored per item. Only the values 1, 2 and 20 are mapped to a holder in
        // onCreateViewHolder.
        return items.get(position).viewType;
    }

    /**
     * Marks one item dimmed and rebinds just that row. Only items whose dimmable is "1" change
     * appearance. An empty list is skipped, and an out-of-range position throws inside the try and
     * is ignored.
     */
    public void dimItem(int position) {
        try {
            if(items.size()>0){
                items.get(position).dimmed=1;
                notifyItemChanged(position);
            }
        }catch (Exception ignored){}
    }

    /**
     * Removes the item at position and appends items2 at the end, not at that position. For
     * example, [A,B,C] with position 1 and items2 [D,E] becomes [A,C,D,E]. An out-of-range
     * position throws before the list changes.
     */
    public void replaceItems(List<LinkItem> items2,int position){
        items.remove(position);
        items.addAll(items2);
        // A full refresh is used because both the removal and the append shift positions.
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position throws from List.remove before any notification. notifyItemRemoved
     * tells the RecyclerView that only that row left, so the rows after it shift up by one.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the adapter's own list, so changes made through it need a matching notify call.
     */
    public List<LinkItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // Counts every row, including header, "-1" and ad items.
        return items.size();
    }

    /**
     * Throws for an out-of-range position, as the list's own get does.
     */
    public LinkItem getItem(int position){
        return items.get(position);
    }
}
