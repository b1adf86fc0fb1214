package com.gardafen.members.sdk.utils;

/**
 * Result of a card scan, as a host app's ActivityHelper.getCreditCardInfo reads it from the
 * scanner's result intent. The payment screens copy it into their card number, month and year
 * fields.
 */
public class CreditCardScanInfo {

    /**
     * Card number as the scanner formats it, for example "4111 1111 1111 1111".
     */
    public String formattedCardNumber;

    /**
     * Only when true are expiryMonth and expiryYear used.
     */
    public boolean isExpiryValid;

    /**
     * 1 to 12.
     */
    public int expiryMonth;

    /**
     * Four digits, for example 2027.
     */
    public int expiryYear;
}
