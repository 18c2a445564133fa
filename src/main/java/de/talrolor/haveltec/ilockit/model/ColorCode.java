/*
 * One slot of the six-slot colour code: its colour (0 green, 1 blue, 2 red, 99 empty slot) and
 * whether it is the selected slot, the cursor where the next colour goes.
 */
package de.talrolor.haveltec.ilockit.model;

public class ColorCode {

    private int codeColor;
    private boolean selected;

    public ColorCode(int codeColor, boolean selected) {
        this.codeColor = codeColor;
        this.selected = selected;
    }

    public int getCodeColor() {
        return codeColor;
    }

    public boolean isSelected() {
        return selected;
    }
}
