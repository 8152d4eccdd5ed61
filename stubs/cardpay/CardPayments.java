// Stand-in for the card-payment SDK (billing service), which cannot be rebuilt here.
// It answers UNPAID: the default gateway gives no payment method. Only a test may install a Gateway that returns one.
package cardpay;

public class CardPayments {

    public interface Gateway {
        /** Returns a payment method id, or null when the card is not paid. */
        String createPaymentMethod(int amount);
    }

    public static Gateway gateway = amount -> null;

    public static String createPaymentMethod(int amount) {
        return gateway.createPaymentMethod(amount);
    }
}
