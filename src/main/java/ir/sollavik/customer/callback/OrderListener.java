package ir.sollavik.customer.callback;

import ir.sollavik.customer.fragment.GiftCardFragment;
import ir.sollavik.customer.model.response.PriceQuote;

/**
 * The gift card list asks for a reload, reports the chosen card and the code submitted.
 */
public interface OrderListener {
    void onLoadGiftCards(GiftCardFragment fragment, int which);
    void onGiftCardSelected(PriceQuote giftCard);
    void onGiftCodeSubmitted(String giftCode);
}
