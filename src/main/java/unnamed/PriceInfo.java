/*
 * Value holder pairing a decimal price with its currency, a Bundle of extras and PurchaseDetails
 * metadata; all four final fields are set once, by the constructor.
 */
package unnamed;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public final class PriceInfo {

    public final BigDecimal price;
    public final Currency currency;
    public final Bundle extras;
    public final PurchaseDetails metadata;

    public PriceInfo(BigDecimal priceDecimal, Currency currency, Bundle extras, PurchaseDetails metadata) {
        this.price = priceDecimal;
        this.currency = currency;
        this.extras = extras;
        this.metadata = metadata;
    }
}
