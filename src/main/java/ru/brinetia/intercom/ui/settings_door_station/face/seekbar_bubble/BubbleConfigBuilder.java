package ru.brinetia.intercom.ui.settings_door_station.face.seekbar_bubble;

import android.graphics.Color;

/**
 * Settings of a ViewBubbleSeekBar, set fluently; build() applies them to the bar. Sizes are in dp,
 * the text size in sp. A colour set takes three colours split at two values of the range.
 */
public class BubbleConfigBuilder {

    /**
     * Setters only store values; the bar sees nothing until build() is called.
     */
    private final ViewBubbleSeekBar bar;

    /**
     * Default range is 0 to 100 in 10 sections, one mark every 10.
     */
    float min = 0;
    float max = 100;
    /**
     * The bar draws a count below 1 as one section.
     */
    int sectionCount = 10;
    int trackSize = 2;
    int secondTrackSize = 2;
    int sectionSize = 2;
    int sectionTextSize = 12;
    int sectionTextPosition = 0;
    int sectionColor = Color.LTGRAY;
    boolean showSectionText = false;
    boolean showSectionMark = false;
    boolean touchToSeek = false;
    /**
     * Single-colour splits: the whole track is light grey and the filled part dark grey.
     */
    ColorSplit trackColors = new ColorSplit(Color.LTGRAY);
    ColorSplit secondTrackColors = new ColorSplit(Color.DKGRAY);
    ColorSplit sectionTextColors = new ColorSplit(Color.GRAY);

    BubbleConfigBuilder(ViewBubbleSeekBar bar) {
        this.bar = bar;
    }

    public BubbleConfigBuilder min(float min) {
        this.min = min;
        return this;
    }

    public BubbleConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    public BubbleConfigBuilder showSectionText() {
        this.showSectionText = true;
        return this;
    }

    public BubbleConfigBuilder touchToSeek() {
        this.touchToSeek = true;
        return this;
    }

    public BubbleConfigBuilder trackSize(int dp) {
        this.trackSize = dp;
        return this;
    }

    public BubbleConfigBuilder secondTrackSize(int dp) {
        this.secondTrackSize = dp;
        return this;
    }

    /**
     * 0 puts the texts of the two ends only, any other value a text under every section mark.
     */
    public BubbleConfigBuilder sectionTextPosition(int position) {
        this.sectionTextPosition = position;
        return this;
    }

    /**
     * value1 and value2 are in units of the range, not fractions. Example: (c1, 30, c2, 70, c3)
     * colours 10 with c1, 30 and 50 with c2, and 70 and 80 with c3. With value1 above value2,
     * color2 never shows.
     */
    public BubbleConfigBuilder trackColors(int color1, float value1, int color2, float value2, int color3) {
        this.trackColors = new ColorSplit(color1, value1, color2, value2, color3);
        return this;
    }

    public BubbleConfigBuilder secondTrackColors(int color1, float value1, int color2, float value2, int color3) {
        this.secondTrackColors = new ColorSplit(color1, value1, color2, value2, color3);
        return this;
    }

    public BubbleConfigBuilder sectionTextColor(int color1, float value1, int color2, float value2, int color3) {
        this.sectionTextColors = new ColorSplit(color1, value1, color2, value2, color3);
        return this;
    }

    public BubbleConfigBuilder sectionCount(int count) {
        this.sectionCount = count;
        return this;
    }

    public BubbleConfigBuilder sectionSize(int dp) {
        this.sectionSize = dp;
        return this;
    }

    public BubbleConfigBuilder sectionColor(int color) {
        this.sectionColor = color;
        return this;
    }

    public BubbleConfigBuilder sectionTextSize(int sp) {
        this.sectionTextSize = sp;
        return this;
    }

    public BubbleConfigBuilder showSectionMark() {
        this.showSectionMark = true;
        return this;
    }

    public void build() {
        // Only tells the bar, which clamps its progress into the new range and lays out again.
        bar.onConfigChanged();
    }

    /**
     * Colour of a value: color1 below value1, color2 up to value2, color3 from there on.
     */
    static class ColorSplit {
        /**
         * Immutable, so each colour setter builds a new split.
         */
        private final int color1, color2, color3;
        private final float value1, value2;

        ColorSplit(int color) {
            // With Float.MAX_VALUE as both bounds, every finite value gets the one colour, and
            // stops() collapses to [from, to, to, to].
            this(color, Float.MAX_VALUE, color, Float.MAX_VALUE, color);
        }

        ColorSplit(int color1, float value1, int color2, float value2, int color3) {
            this.color1 = color1;
            this.value1 = value1;
            this.color2 = color2;
            this.value2 = value2;
            this.color3 = color3;
        }

        int colorAt(float value) {
            // A value equal to value1 already gets color2, and one equal to value2 gets color3.
            return value < value1 ? color1 : value < value2 ? color2 : color3;
        }

        /**
         * The values where the colour changes, inside [from, to], with both ends.
         */
        float[] stops(float from, float to) {
            // Bounds are clamped into [from, to]. Example: from 0 to 40 with value1 30 and value2
            // 70 gives [0, 30, 40, 40]; the drawer skips the zero-length last piece.
            float a = Math.max(from, Math.min(to, value1));
            float b = Math.max(from, Math.min(to, value2));
            return new float[]{from, a, b, to};
        }
    }
}
