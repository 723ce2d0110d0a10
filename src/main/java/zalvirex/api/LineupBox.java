/*
 * Builds one row of a player lineup: it inflates a layout into itself, fills in the player's name,
 * info and optional photo, then shows either a row of ten value buttons or a read-only progress
 * bar of the player's average, chosen by the showAverage string. In button mode, each click
 * restyles all ten buttons through resetButtons, marks the clicked one as filled, stores its
 * position from 1 to 10 and reports the player id and position to the listener set by
 * setCustomEventListener. In progress mode, a touch starts an animator that grows the radius
 * field, and onDraw paints a faint circle of the primary colour at the touch point until the
 * animation ends. Colours and drawables are chosen from AppConfig.darkMode each time they are
 * applied, so a theme change affects later clicks but not styling already set.
 */
package zalvirex.api;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Compound view whose children come from R.layout.lineupbox; every view it touches is looked up
 * once in the constructor and kept in the fields below.
 */
public class LineupBox extends LinearLayout {

    TextView playerName;
    TextView playerInfo;
    TextView average;
    ImageView playerFace;
    Button valueButton1;
    Button valueButton2;
    Button valueButton3;
    Button valueButton4;
    Button valueButton5;
    Button valueButton6;
    Button valueButton7;
    Button valueButton8;
    Button valueButton9;
    Button valueButton10;
    HorizontalScrollView horizontalScroll;
    ProgressBar progressBar;
    LinearLayout progressLayout;

    /**
     * Position of the last clicked value button, from 1 to 10, or -1 while none has been clicked;
     * resetButtons leaves it unchanged.
     */
    int selectedPosition=-1;
    /**
     * True when the box was built in progress mode; onDraw checks it so the touch circle is drawn
     * only in that mode.
     */
    boolean showProgress=false;

    // default text color of the value buttons
    int defaultTextColor=0xffafafaf;

    // set to 1 once a value has been selected
    int selectionState = 0;

    /**
     * Receives each value selection; it stays null until setCustomEventListener is called, and
     * clicks made before that are not reported anywhere.
     */
    CustomEventListener listener;

    /**
     * Reused for every frame of the touch circle; its colour is set again on each onDraw call.
     */
    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Coordinates of the last ACTION_DOWN relative to this view, used as the circle's centre.
     */
    float touchX, touchY;
    /**
     * Set on ACTION_DOWN and cleared when the sweep animation ends; onDraw draws the circle only
     * while it is true.
     */
    boolean pressed;

    /**
     * Current circle radius in pixels, written through setSweepAngle while the animator runs, from
     * 0 up to half the view width.
     */
    public float radius = 0;

    /**
     * Multiplier on the primary colour's alpha for the circle; with an opaque colour, 255 times
     * 0.1 rounds to 26 in withAlpha.
     */
    float alphaFactor = 0.1f;

    float pressOffset = 0;

    /**
     * Builds the box without XML attributes by passing a null AttributeSet to the full
     * constructor.
     */
    public LineupBox(Context ctx, PlayerInfo playerinfo, String showPlayerNumber, String showAverage) {
        this(ctx, null, playerinfo, showPlayerNumber, showAverage);
    }

    /**
     * All three data arguments must be non-null, because showAverage and showPlayerNumber are
     * compared with equals and playerinfo's fields are read directly. showAverage equal to "0"
     * gives button mode; any other string gives progress mode, which also requires playerinfo.avg
     * to parse as a number.
     */
    public LineupBox(Context ctx, AttributeSet attrs, final PlayerInfo playerinfo, String showPlayerNumber, String showAverage) {
        super(ctx, attrs);

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this box and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.lineupbox, this, true);
        // A ViewGroup skips onDraw by default when it has no background; clearing this flag lets
        // onDraw paint the touch circle.
        setWillNotDraw(false);

        // Replaces the field's initial grey with the themed resource colour; resetButtons restores
        // unselected text to this value.
        defaultTextColor=ContextCompat.getColor(ctx, R.color.subtabfade6);

        playerName=findViewById(R.id.lineup_player);
        playerInfo=findViewById(R.id.lineup_playerinfo);
        average=findViewById(R.id.lineup_avg);

        playerFace=findViewById(R.id.lineup_playerface);

        horizontalScroll=findViewById(R.id.lineup_horview);
        progressBar=findViewById(R.id.lineup_progress);
        progressLayout=findViewById(R.id.lineup_progresslayout);

        // Button mode: the scrollable row of value buttons is shown and both progress views are
        // removed from the layout with GONE.
        if (showAverage.equals("0")) {
            showProgress=false;
            horizontalScroll.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        }
        else {
            // Progress mode: the scroll row holding the value buttons is hidden, so nothing can be
            // chosen, and the average is shown both as text and as a bar.
            showProgress=true;
            horizontalScroll.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);

            progressBar.setBackgroundColor(Color.TRANSPARENT);
            // This replaces the transparent colour set on the line above; the bar's background
            // ends up being the bordered drawable.
            progressBar.setBackgroundResource(R.drawable.panelborder);
            average.setText(playerinfo.avg);

            // In light mode the average text keeps the colour given by the layout.
            if (AppConfig.darkMode) average.setTextColor(Color.WHITE);

            // The fraction is dropped after the multiply: "7.8" gives 78. A value that is not a
            // number, such as an empty string, throws NumberFormatException here.
            int avg=(int)(Double.parseDouble(playerinfo.avg)*10);

            // With a maximum of 100 and the value scaled by ten, an average on a 0 to 10 scale
            // fills the bar proportionally; ProgressBar keeps the progress within 0 to its
            // maximum.
            progressBar.setMax(100);
            progressBar.setProgress(avg);

            if (AppConfig.darkMode)
                progressBar.setProgressDrawable(ContextCompat.getDrawable(ctx, R.drawable.pollprogress_dark_mode));
            else progressBar.setProgressDrawable(ContextCompat.getDrawable(ctx, R.drawable.pollprogress));
        }

        playerName.setText(playerinfo.name);
        playerInfo.setText(playerinfo.info);

        if (AppConfig.darkMode) {
            playerName.setTextColor(Color.WHITE);
            playerInfo.setTextColor(Color.LTGRAY);
        }

        // The face appears only when both flags are exactly the string "1"; any other value,
        // including "0" or "", hides it and frees its space.
        if (showPlayerNumber.equals("1") && playerinfo.photoEnabled.equals("1")) {
            playerFace.setVisibility(View.VISIBLE);
            // An empty photo name leaves the face visible but loads nothing, so the image view
            // keeps whatever the layout gives it.
            if (!playerinfo.photo.equals("")) {
                // Example: a photo named "p12.jpg" becomes serverUrl + "/players/" + playersFolder
                // + "/p12.jpg".
                String url=AppConfig.serverUrl+"/players/"+ AppConfig.playersFolder +"/"+playerinfo.photo;
                // Glide loads asynchronously, shows the nophoto drawable until the image arrives,
                // and applies the rounded-corner transform before setting the result into
                // playerFace.
                Glide.with(ctx).load(url)
                        .apply(new RequestOptions().transform(new RoundedCornersTransform(16, 0)).placeholder(R.drawable.nophoto))
                        .into(playerFace);
            }
        }
        else playerFace.setVisibility(View.GONE);

        // The ten value buttons, val1 to val10; each button's number is the position its click
        // reports.
        valueButton1=findViewById(R.id.val1);
        valueButton2=findViewById(R.id.val2);
        valueButton3=findViewById(R.id.val3);
        valueButton4=findViewById(R.id.val4);
        valueButton5=findViewById(R.id.val5);
        valueButton6=findViewById(R.id.val6);
        valueButton7=findViewById(R.id.val7);
        valueButton8=findViewById(R.id.val8);
        valueButton9=findViewById(R.id.val9);
        valueButton10=findViewById(R.id.val10);

        // Gives every button the unselected look, the same styling that resetButtons restores
        // later.
        if (AppConfig.darkMode) {
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
        }
        else {
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke);
        }

        // Each of the ten listeners follows the same steps: clear every button with resetButtons,
        // fill the clicked one with contrasting text, record its position and notify the listener.
        // resetButtons must run first, or a previously selected button would stay filled next to
        // the new one.
        if (valueButton1!=null) {
            valueButton1.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        // v is the clicked view, the same object as valueButton1, so the
                        // background and the text colour both land on this button.
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton1.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton1.setTextColor(Color.WHITE);
                    }
                    selectedPosition=1;
                    selectionState=1;

                    // The player's id is sent with the position, so a listener shared by several
                    // boxes can tell which player the value belongs to.
                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton2!=null) {
            valueButton2.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton2.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton2.setTextColor(Color.WHITE);
                    }
                    // Each listener hard-codes its own number, so the reported value depends on
                    // which field the button is bound to, not on where it sits in the layout.
                    selectedPosition=2;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton3!=null) {
            valueButton3.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton3.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton3.setTextColor(Color.WHITE);
                    }
                    selectedPosition=3;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton4!=null) {
            valueButton4.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton4.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton4.setTextColor(Color.WHITE);
                    }
                    selectedPosition=4;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton5!=null) {
            valueButton5.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton5.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton5.setTextColor(Color.WHITE);
                    }
                    selectedPosition=5;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton6!=null) {
            valueButton6.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton6.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton6.setTextColor(Color.WHITE);
                    }
                    selectedPosition=6;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton7!=null) {
            valueButton7.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton7.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton7.setTextColor(Color.WHITE);
                    }
                    selectedPosition=7;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton8!=null) {
            valueButton8.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton8.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton8.setTextColor(Color.WHITE);
                    }
                    selectedPosition=8;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton9!=null) {
            valueButton9.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton9.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton9.setTextColor(Color.WHITE);
                    }
                    selectedPosition=9;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }

        if (valueButton10!=null) {
            valueButton10.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.darkMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton10.setTextColor(Color.BLACK);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton10.setTextColor(Color.WHITE);
                    }
                    // 10 is the highest position a box can report.
                    selectedPosition=10;
                    selectionState=1;

                    if (listener!=null) listener.onValueSelected(selectionState, playerinfo.id, selectedPosition);
                }
            });
        }
    }

    /**
     * Returns all ten buttons to the unselected stroke background and the default text colour. It
     * does not touch selectedPosition or selectionState, so calling it alone clears only the look,
     * not the recorded choice.
     */
    void resetButtons() {
        if (AppConfig.darkMode) {
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
        }
        else {
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke);
        }

        // The text colour is the same in both themes, unlike the backgrounds chosen above.
        valueButton1.setTextColor(defaultTextColor);
        valueButton2.setTextColor(defaultTextColor);
        valueButton3.setTextColor(defaultTextColor);
        valueButton4.setTextColor(defaultTextColor);
        valueButton5.setTextColor(defaultTextColor);
        valueButton6.setTextColor(defaultTextColor);
        valueButton7.setTextColor(defaultTextColor);
        valueButton8.setTextColor(defaultTextColor);
        valueButton9.setTextColor(defaultTextColor);
        valueButton10.setTextColor(defaultTextColor);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications, because each click checks
     * for null before calling it.
     */
    public void setCustomEventListener(CustomEventListener eventListener) {
        listener = eventListener;
    }

    //  interface defines what to do when one of the custom events triggers
    public interface CustomEventListener {
        /**
         * Calls from this class always pass selectionState 1 and a selectedPosition from 1 to 10.
         */
        public void onValueSelected(int selectionState, String playerid, int selectedPosition);
    }

    /**
     * The circle is painted before super.onDraw, and a ViewGroup draws its children after onDraw,
     * so the circle sits beneath the child views.
     */
    @Override protected void onDraw(Canvas c) {
        // translucent circle growing from the touch point
        if (pressed && showProgress) {
            // The colour is recomputed on every frame from AppConfig.colorPrimary, so a change to
            // that colour shows on the next redraw.
            circlePaint.setColor(withAlpha(AppConfig.colorPrimary, alphaFactor));
            circlePaint.setStyle(Paint.Style.FILL);
            c.drawCircle(touchX, touchY, radius, circlePaint);
        }

        super.onDraw(c);
    }

    /**
     * Getter and setter for the property "sweepAngle", which the ObjectAnimator in animateSweep
     * finds by name through reflection; renaming them would stop the animation from updating
     * radius.
     */
    public float getSweepAngle() {
        return radius;
    }

    /**
     * Only stores the value; the animator's update listener does the invalidate that repaints it.
     */
    public void setSweepAngle(float radius) {
        this.radius = radius;
    }

    /**
     * Sets the start radius and repaints at once, then on API 11 and above animates radius from
     * from to to over duration milliseconds. Below that level only the starting radius is drawn.
     */
    public void animateSweep(float from, float to, long duration) {
        this.radius = from;
        invalidate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // use the framework's new property animation API
            ObjectAnimator sweepAnimation = ObjectAnimator.ofFloat(this, "sweepAngle", from, to);
            sweepAnimation.setDuration(duration);
            // On each frame the animator first calls setSweepAngle, then this listener invalidates
            // so onDraw sees the new radius.
            sweepAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    invalidate();
                }
            });
            // When the sweep finishes, the flag is cleared and one more redraw removes the circle.
            sweepAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    pressed=false;
                    invalidate();
                };
            });
            sweepAnimation.start();
        }
    }

    /**
     * Only ACTION_DOWN starts the effect; every other action goes straight to LinearLayout's
     * handling.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = ev.getX();
            touchY = ev.getY();
            pressed = true;
            pressOffset=0; // reset offset
            // Example: a 300-pixel-wide box grows the circle from 0 to 150 pixels in 200 ms; width
            // / 2 is integer division, so a width of 301 also gives 150.
            animateSweep(0, getWidth() / 2, 200);
        }
        // The event still goes to LinearLayout, and its return value decides whether later events
        // of the same gesture reach this view.
        return super.onTouchEvent(ev);
    }

    /**
     * Keeps the red, green and blue channels and multiplies the colour's existing alpha by the
     * factor, rounding to the nearest integer. Example: alpha 255 with factor 0.1 gives 25.5,
     * which rounds to 26, while an already transparent colour stays at 0.
     */
    public int withAlpha(int color, float alpha) {
        int scaledAlpha = Math.round(Color.alpha(color) * alpha);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(scaledAlpha, red, green, blue);
    }
}
