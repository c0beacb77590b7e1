package com.oblevex.justin.models.key;

import java.util.Date;
import java.util.TimeZone;

/**
 * An installation's digital key as the service serves it: the key image and its validity. Java,
 * so that callers may read it both as properties (isValid, expiresIn24h) and as methods.
 */
public class Key {

    /**
     * Who holds the key. Stored by name (KeyEntity).
     */
    public enum CardholderType {
        GUEST,
        STAFF
    }

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private String image;

    private String hotelRoom;

    private String displayText;

    private Date activationDate;

    private Date expirationDate;

    private CardholderType cardholderType;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getHotelRoom() {
        return hotelRoom;
    }

    public void setHotelRoom(String hotelRoom) {
        this.hotelRoom = hotelRoom;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public CardholderType getCardholderType() {
        return cardholderType;
    }

    public void setCardholderType(CardholderType cardholderType) {
        this.cardholderType = cardholderType;
    }

    /**
     * A key is usable once it carries an image; its dates are checked apart (isActive, isExpired).
     */
    public boolean isValid() {
        return image != null && !image.isEmpty();
    }

    /**
     * True from the activation date on, and always for a key without one.
     */
    public boolean isActive() {
        return activationDate == null || System.currentTimeMillis() >= activationDate.getTime();
    }

    /**
     * True once the expiration date has passed. A key without one never expires.
     */
    public boolean isExpired() {
        return expirationDate != null && System.currentTimeMillis() > expirationDate.getTime();
    }

    /**
     * True when the key expires within the next 24 hours, or already has.
     */
    public boolean getExpiresIn24h() {
        return expirationDate != null && expirationDate.getTime() - System.currentTimeMillis() < DAY_MILLIS;
    }

    /**
     * The service sends the installation's wall-clock times as UTC. This moves both dates to the
     * same wall-clock time in the phone's time zone, which is how they are shown and compared.
     */
    public void updateTimezones() {
        activationDate = toLocalWallClock(activationDate);
        expirationDate = toLocalWallClock(expirationDate);
    }

    private static Date toLocalWallClock(Date utcWallClock) {
        if (utcWallClock == null) {
            return null;
        }
        long time = utcWallClock.getTime();
        return new Date(time - TimeZone.getDefault().getOffset(time));
    }
}
