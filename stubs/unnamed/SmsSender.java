/*
 * Stand-in for the SMS billing SDK's sender (package unnamed), which no registry serves. A
 * billing service is not rebuilt: every purchase is answered unpaid through
 * ShopMenu.onConfirmChoice(false). Only a test's own call to answerPaid may change that.
 */
package unnamed;

import src.ShopMenu;

public final class SmsSender {

    private static boolean paid;
    private final ShopMenu shop;

    public SmsSender(ShopMenu shop) throws ClassNotFoundException {
        this.shop = shop;
    }

    /** For tests only: how the next purchases are answered. */
    public static void answerPaid(boolean value) {
        paid = value;
    }

    public void open(String url) {
    }

    public void send(String number, String body, Object listener) {
        this.shop.onConfirmChoice(paid);
    }
}
