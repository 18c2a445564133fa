/*
 * Holds one history entry of an Event kind and sorts entries by time. Each constructor fills only
 * the fields its event needs and leaves the rest null: the first sets only the time, the second
 * sets lock state and error, and the third sets coordinates without a time. Only the coordinates
 * and lock-state error can be changed afterwards.
 */
package de.talrolor.haveltec.ilockit.model;

import android.support.annotation.NonNull;

import org.threeten.bp.ZonedDateTime;

public class History implements Comparable<History> {
    private Event event;
    private Double longitude;
    private Double latitude;
    private Integer lockstate;
    private ZonedDateTime historyTime;
    private Integer lockstateError;

    public History(Event event, ZonedDateTime historyTime) {
        this.event = event;
        this.historyTime = historyTime;
    }

    public History(Event event, Integer lockstate, ZonedDateTime historyTime, Integer lockstateError) {
        this.event = event;
        this.lockstate = lockstate;
        this.historyTime = historyTime;
        this.lockstateError = lockstateError;
    }

    public History(Event event, Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Integer getLockstate() {
        return lockstate;
    }

    public ZonedDateTime getHistoryTime() {
        return historyTime;
    }

    public Integer getLockstateError() {
        return lockstateError;
    }

    public void setLockstateError(Integer lockstateError) {
        this.lockstateError = lockstateError;
    }

    @Override
    public int compareTo(@NonNull History history) {
        return getHistoryTime().compareTo(history.getHistoryTime());
    }

    public enum Event {
        LOCKSTATE, LOCK_ERROR, ALARM, GPS
    }
}
