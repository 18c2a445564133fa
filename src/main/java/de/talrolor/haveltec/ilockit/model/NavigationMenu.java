/*
 * Holds the data for one navigation menu entry: header and sub text, an optional lock name, an
 * icon, a selection flag and a view type. A list adapter can read the view type to choose a row
 * layout.
 */
package de.talrolor.haveltec.ilockit.model;

import android.graphics.drawable.Drawable;

/**
 * Each constructor sets a different subset of the texts. Anything it skips stays null, the icon
 * stays null until setIcon, selected starts false and viewType starts at 0.
 */
public class NavigationMenu {

    private Drawable icon;
    private String headerText;
    private String subText;
    private boolean selected;

    private String lockName;

    /**
     * No range check: any int is accepted and kept as given.
     */
    private int viewType;


    public NavigationMenu(String headerText, String subText) {
        this.headerText = headerText;
        this.subText = subText;
    }

    /**
     * Sub-text-only entry; the header and the lock name remain null.
     */
    public NavigationMenu(String subText) {
        this.subText = subText;
    }

    public NavigationMenu(String headerText, String subText, String lockName) {
        this.headerText = headerText;
        this.subText = subText;
        this.lockName = lockName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getLockName() {
        return lockName;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getSubText() {
        return subText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
