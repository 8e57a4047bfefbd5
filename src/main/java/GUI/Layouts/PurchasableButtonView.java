/*
 * Builds a compound purchase control as a RelativeLayout with four children: a full-size rounded
 * backdrop, a price label on the left, anteprimaButton filling the rest, and acquistaButton laid
 * over everything but hidden. Colours, corner radius, text sizes, price, status and
 * homePurchaseEnabled are plain fields that are read only when drawContent runs, so they must be
 * set before that call, and later changes don't restyle existing children. Clicking the price
 * while status is PREVIEW moves status to READY_TO_PURCHASE and reveals acquistaButton with the
 * price and status text. The two buttons forward their clicks to the delegate, and button captions
 * come from database settings keyed by status.
 */
package GUI.Layouts;

import Configs.DeviceInfo;

import VirtualNewsPaper.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import team.vc.nqnews.VNPApplication;

public class PurchasableButtonView extends RelativeLayout {

    /**
     * Shown in priceText and put in front of acquistaButton's caption; the escape is the euro
     * sign, so the default reads "€ 3.89".
     */
    private String priceValue       =   "\u20ac 3.89";
    /**
     * Every colour string goes through Color.parseColor, so it must be in a form that method
     * accepts (such as "#RRGGBB"), otherwise drawContent throws IllegalArgumentException.
     */
    private String anteprimaButtonColor = "#312f2f";
    private String priceButtonColor     = "#ffc700";
    private String anteprimaButtonTextColor = "#ffc700";
    private String priceButtonTextColor     = "#000000";

    /**
     * Radius in pixels for every rounded corner; each rounded corner gets it as both its x and y
     * radius.
     */
    private float cornerRadius  =   12;
    /**
     * Text sizes are passed through DeviceInfo.convertPixelsToDp and applied as dip units.
     */
    private float textSizePrice=    18;
    private float textSizeAnteprima =   9;
    private float textSizeAcquista  =   10;

    private Context context;

    /**
     * All four stay null until drawContent runs; the price click handler can use acquistaButton
     * because that handler is only attached inside drawContent.
     */
    private Button backgroundView;
    private TextView priceText;
    private Button anteprimaButton;
    private Button acquistaButton;

    /**
     * When false, priceText is hidden even in PREVIEW, so this view offers no way to reach
     * READY_TO_PURCHASE.
     */
    private boolean homePurchaseEnabled     =   true;

    /**
     * The only change of status made inside this class is PREVIEW to READY_TO_PURCHASE on a price
     * click; any other state comes from setStatus.
     */
    private PurchasableButtonStatus status = PurchasableButtonStatus.PREVIEW;

    /**
     * Receives the clicks of anteprimaButton and acquistaButton; with a null delegate those clicks
     * throw NullPointerException.
     */
    private PurchasableButtonDelegate delegate;

    public enum PurchasableButtonStatus{
        READY_TO_PURCHASE,
        PREVIEW,
        DOWNLOAD,
        READ
    }

    public PurchasableButtonStatus getStatus() {
        return status;
    }

    public void setStatus(PurchasableButtonStatus status) {
        this.status = status;
    }

    public float getTextSizeAcquista() {
        return textSizeAcquista;
    }

    public void setTextSizeAcquista(float textSizeAcquista) {
        this.textSizeAcquista = textSizeAcquista;
    }

    public String getAnteprimaButtonColor() {
        return anteprimaButtonColor;
    }

    public void setAnteprimaButtonColor(String anteprimaButtonColor) {
        this.anteprimaButtonColor = anteprimaButtonColor;
    }

    public String getPriceButtonColor() {
        return priceButtonColor;
    }

    public void setPriceButtonColor(String priceButtonColor) {
        this.priceButtonColor = priceButtonColor;
    }

    public String getAnteprimaButtonTextColor() {
        return anteprimaButtonTextColor;
    }

    public void setAnteprimaButtonTextColor(String anteprimaButtonTextColor) {
        this.anteprimaButtonTextColor = anteprimaButtonTextColor;
    }

    public String getPriceButtonTextColor() {
        return priceButtonTextColor;
    }

    public void setPriceButtonTextColor(String priceButtonTextColor) {
        this.priceButtonTextColor = priceButtonTextColor;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public float getTextSizePrice() {
        return textSizePrice;
    }

    public void setTextSizePrice(float textSizePrice) {
        this.textSizePrice = textSizePrice;
    }

    public float getTextSizeAnteprima() {
        return textSizeAnteprima;
    }

    public void setTextSizeAnteprima(float textSizeAnteprima) {
        this.textSizeAnteprima = textSizeAnteprima;
    }



    /**
     * outerRadii needs eight values, an x/y pair for each corner starting top-left and going
     * clockwise, as RoundRectShape expects; the null inset and inner radii give a solid shape with
     * no hole.
     */
    public static ShapeDrawable getRoundedRect(float[] outerRadii, String color){
        ShapeDrawable roundedRect = new ShapeDrawable();
        roundedRect.setShape(new RoundRectShape(outerRadii, null, null));
        roundedRect.getPaint().setColor(Color.parseColor(color));

        return roundedRect;
    }

    /**
     * Each status reads its own settings key and returns that value as text; a null status fails
     * every test and yields null.
     */
    public String getTextForStatus(){
        return status == PurchasableButtonStatus.PREVIEW?                           VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_NOT_PURCHASED").toString() :
               status == PurchasableButtonStatus.READY_TO_PURCHASE?                 VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_WAITING_TO_PURCHASE").toString() :
               status == PurchasableButtonStatus.DOWNLOAD?          VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_PURCHASED_NOT_DOWNLOADED").toString() :
               status == PurchasableButtonStatus.READ?              VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_PURCHASED_DOWLOADED").toString() : null;
    }

    /**
     * Only stores context and delegate; no child view exists until drawContent is called.
     */
    public PurchasableButtonView(Context context, PurchasableButtonDelegate delegate) {
        super(context);

        this.context    =   context;
        this.delegate   =   delegate;
    }

    public String getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(String priceValue) {
        this.priceValue = priceValue;
    }

    /**
     * Later children draw above earlier ones, so acquistaButton covers the rest when visible. Each
     * call appends four more children and never removes old ones, so call it once, after
     * configuration.
     */
    public void drawContent(){
        // Copied into a final local so the anonymous click listeners can capture it.
        final PurchasableButtonDelegate myDelegate = this.delegate;
        Typeface typeFace = VNPApplication.getInstance().getFont();

        backgroundView  =   new Button(context);
        // Eight equal values round all four corners of the backdrop.
        float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        // setBackground is absent on older Android versions and raises NoSuchMethodError there, so
        // the catch falls back to setBackgroundDrawable; the same pattern repeats for each child.
        try {
            backgroundView.setBackground(getRoundedRect(radii, anteprimaButtonColor));
        } catch (NoSuchMethodError e) {
            backgroundView.setBackgroundDrawable(getRoundedRect(radii, anteprimaButtonColor));
        }

        LayoutParams params =   new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(backgroundView, params);

        priceText   =   new TextView(context);
        // The id is the string's hash, so the RIGHT_OF rule on anteprimaButton can name priceText
        // as its anchor.
        priceText.setId("priceText".hashCode());
        priceText.setText(priceValue);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(textSizePrice));
        priceText.setTypeface(typeFace);
        priceText.setTextColor(Color.parseColor(priceButtonTextColor));
        priceText.setGravity(Gravity.CENTER_VERTICAL);
        // Rounds only top-left and bottom-left, so the price forms the left end of the pill and
        // anteprimaButton the right end.
        float[] leftRadii = {cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
        try {
            priceText.setBackground(getRoundedRect(leftRadii, priceButtonColor));
        } catch (NoSuchMethodError e) {
            priceText.setBackgroundDrawable(getRoundedRect(leftRadii, priceButtonColor));
        }
        // Padding and margins are raw pixels, not dip; the 2-pixel margins leave a rim of
        // backgroundView showing around priceText.
        priceText.setPadding(5, 0, 5, 0);
        LayoutParams params2    =   new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params2.bottomMargin    =   2;
        params2.topMargin       =   2;
        params2.leftMargin      =   2;
        priceText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only once: after status becomes READY_TO_PURCHASE, further price clicks do
                // nothing. With the default price the caption becomes "€ 3.89 - " followed by the
                // WAITING_TO_PURCHASE setting text.
                if(status == PurchasableButtonStatus.PREVIEW){
                    status  =   PurchasableButtonStatus.READY_TO_PURCHASE;
                    acquistaButton.setText(priceValue + " - " + getTextForStatus());
                    acquistaButton.setVisibility(VISIBLE);
                }
            }
        });

        this.addView(priceText, params2);

        // The price shows only when status is PREVIEW and homePurchaseEnabled is true, so both
        // must be set before drawContent to take effect here.
        if(status != PurchasableButtonStatus.PREVIEW || !homePurchaseEnabled){
            priceText.setVisibility(GONE);
        }

        anteprimaButton =   new Button(context);

        anteprimaButton.setId("anteprimaButton".hashCode());

        anteprimaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDelegate.onAnteprimaClick();
            }
        });
        // Mirror of leftRadii: rounds only top-right and bottom-right.
        float[] rightRadii = {0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
        try {
            anteprimaButton.setBackground(getRoundedRect(rightRadii, anteprimaButtonColor));
        } catch (NoSuchMethodError e) {
            anteprimaButton.setBackgroundDrawable(getRoundedRect(rightRadii, anteprimaButtonColor));
        }

        // The caption is taken from status as it stands at draw time.
        anteprimaButton.setText(getTextForStatus());
        anteprimaButton.setTypeface(typeFace);
        anteprimaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(textSizeAnteprima));
        anteprimaButton.setTextColor(Color.parseColor(anteprimaButtonTextColor));
        anteprimaButton.setGravity(Gravity.CENTER);
        LayoutParams params3    =   new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Places anteprimaButton directly after priceText and lets it fill the remaining width.
        params3.addRule(RIGHT_OF, priceText.getId());
        params3.bottomMargin    =   2;
        params3.topMargin       =   2;
        params3.rightMargin      =   2;
        this.addView(anteprimaButton, params3);

        acquistaButton  =   new Button(context);
        acquistaButton.setId("acquistaButton".hashCode());
        radii = new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        acquistaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDelegate.onAcquistaClick();
            }
        });
        try {
            acquistaButton.setBackground(getRoundedRect(radii, priceButtonColor));
        } catch (NoSuchMethodError e) {
            acquistaButton.setBackgroundDrawable(getRoundedRect(radii, priceButtonColor));
        }
        acquistaButton.setTextColor(Color.parseColor(priceButtonTextColor));
        acquistaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(textSizeAcquista));
        acquistaButton.setGravity(Gravity.CENTER);
        // Starts hidden and only the price click in PREVIEW reveals it; params4 insets it by 2
        // pixels on every side over the backdrop.
        acquistaButton.setVisibility(GONE);
        LayoutParams params4    =   new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params4.setMargins(2, 2, 2, 2);
        this.addView(acquistaButton, params4);
    }

    public void setHomePurchaseEnabled(boolean homePurchaseEnabled) {
        this.homePurchaseEnabled = homePurchaseEnabled;
    }
}
