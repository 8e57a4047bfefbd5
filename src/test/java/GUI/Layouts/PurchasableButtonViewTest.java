/*
 * Robolectric test of PurchasableButtonView: the price shows first, a tap on it reveals the buy
 * button, taps on both buttons reach the delegate in order, and each status has its own label.
 */
package GUI.Layouts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasableButtonViewTest {

    @Test
    public void aTapOnThePriceOffersTheBuyButtonAndTapsReachTheDelegate() {
        List<String> taps = new ArrayList<String>();
        // The anonymous delegate records each tap's name in taps, which the later assertion
        // checks.
        PurchasableButtonView button = new PurchasableButtonView(RuntimeEnvironment.getApplication(),
                new PurchasableButtonDelegate() {
                    public void onAnteprimaClick() {
                        taps.add("anteprima");
                    }

                    public void onAcquistaClick() {
                        taps.add("acquista");
                    }
                });
        // drawContent runs first so that the child views exist for the lookups below.
        button.drawContent();
        // Views are found by the hash code of their name string, the ids the view assigns to its
        // children.
        TextView price = button.findViewById("priceText".hashCode());
        TextView anteprima = button.findViewById("anteprimaButton".hashCode());
        TextView acquista = button.findViewById("acquistaButton".hashCode());
        assertEquals("\u20ac 3.89", price.getText().toString());
        assertEquals("ANTEPRIMA", anteprima.getText().toString());
        assertEquals(View.GONE, acquista.getVisibility());

        price.performClick();
        assertEquals(View.VISIBLE, acquista.getVisibility());
        assertEquals("\u20ac 3.89 - ACQUISTA", acquista.getText().toString());
        anteprima.performClick();
        acquista.performClick();
        // List.of compares in order, so the anteprima tap must reach the delegate before the
        // acquista tap.
        assertEquals(List.of("anteprima", "acquista"), taps);

        button.setStatus(PurchasableButtonView.PurchasableButtonStatus.DOWNLOAD);
        assertEquals("SCARICA", button.getTextForStatus());
        button.setStatus(PurchasableButtonView.PurchasableButtonStatus.READ);
        assertEquals("LEGGI", button.getTextForStatus());
    }
}
