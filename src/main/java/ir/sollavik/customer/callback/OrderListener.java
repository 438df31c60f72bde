package ir.sollavik.customer.callback;

import ir.sollavik.customer.fragment.GiftCardFragment;
import ir.sollavik.customer.model.response.PriceQuote;

/**
 * Errors arrive as plain text through onErrorMessage, apart from quote results.
 */
public interface OrderListener {
    void onShipmentSelected(GiftCardFragment fragment, int which);
    void onQuoteReceived(PriceQuote priceQuote);
    void onErrorMessage(String error);
}
