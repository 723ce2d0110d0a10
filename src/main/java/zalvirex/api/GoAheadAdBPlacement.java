/*
 * Holds one AdMob banner inside a FrameLayout so a layout can reserve a slot for it. loadAd
 * creates the AdView or swaps it for a new unit, and the host must pass on its own pause, resume
 * and destroy calls so the banner follows the screen's lifecycle.
 */
package zalvirex.api;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The banner slot of a screen: it holds one Google Mobile Ads banner. The host passes its own
 * lifecycle on through onResume, onPause and onDestroy.
 */
public class GoAheadAdBPlacement extends FrameLayout {

    private AdView adView;

    public GoAheadAdBPlacement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places a banner of adUnitId and requests an ad for it; a later call with the same unit
     * requests a new ad in the same banner. With AppConfig.adConsent 1 (the user's consent) the ad
     * is non-personalised. frequency and placement describe the slot to the caller; an AdMob
     * banner has no use for them.
     */
    public void loadAd(String adUnitId, int frequency, String placement) {
        // An AdView's unit id can be set only once, so a different unit means destroying the old
        // view and building a new one.
        if (adView == null || !adUnitId.equals(adView.getAdUnitId())) {
            if (adView != null) {
                removeView(adView);
                adView.destroy();
            }
            adView = new AdView(getContext());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL));
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AppConfig.adConsent == 1) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(builder.build());
    }

    public void onResume() {
        if (adView != null)
            adView.resume();
    }

    public void onPause() {
        if (adView != null)
            adView.pause();
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            // Clearing the field lets a later loadAd build a fresh banner, and it turns onResume
            // and onPause into no-ops until then.
            adView = null;
        }
    }
}
