package GUI.Layouts;

/**
 * What the screen showing a PurchasableButtonView does when its buttons are tapped.
 */
public interface PurchasableButtonDelegate {

    public void onAnteprimaClick();

    public void onAcquistaClick();

}
