/*
 * Stand-in for the SMS billing SDK's MIDlet helper (package unnamed), which no registry serves.
 * A billing service is not rebuilt here: this only lays out the message that would be sent.
 */
package unnamed;

import src.GameMidlet;

public final class MidletHelper {

    public MidletHelper(GameMidlet midlet) {
    }

    /**
     * The message for one purchase: {body, number}. With no operator here the number is empty,
     * so nothing can be billed.
     */
    public String[] buildSms(byte priceCode, int port) {
        return new String[]{priceCode + " " + port, ""};
    }
}
