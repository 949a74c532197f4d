package io.didomi.sdk.common;

public class ColorHelper {

    /**
     * Get a text color (white or black) that contrasts with the given color
     *
     * @param backgroundColor color in the #rrggbb format
     * @return "#ffffff" for dark colors, "#000000" otherwise
     */
    public static String getOppositeColorString(String backgroundColor) {
        // Expects exactly "#rrggbb". Shorter strings throw StringIndexOutOfBoundsException.
        int red = Integer.valueOf(backgroundColor.substring(1, 3), 16);
        int green = Integer.valueOf(backgroundColor.substring(3, 5), 16);
        int blue = Integer.valueOf(backgroundColor.substring(5, 7), 16);
        // The division is done on ints, so brightness is truncated. Example: "#808080" gives
        // 128000 / 1000 = 128, so the result is white.
        double brightness = ((red * 299) + (green * 587) + (blue * 114)) / 1000;
        if (brightness < 133) {
            return "#ffffff";
        } else {
            return "#000000";
        }
    }
}
