package io.didomi.sdk.common;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import io.didomi.sdk.config.AppConfiguration;

public class ButtonThemeHelper {

    /**
     * Get highlight color to be used in the view
     *
     * @param theme
     * @return colorValue Integer Color Value
     */
    public static int calculateHighlightBackgroundColor(AppConfiguration.Theme theme) {
        // Falls back to the theme color when the highlight button has no background.
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
        AppConfiguration.Theme.ButtonsThemeConfig.ButtonTheme buttonTheme = theme.getButtonsThemeConfig().getHighlight();
        return Color.parseColor(buttonTheme.getBackgroundColor() != null ? buttonTheme.getBackgroundColor() : theme.getColor());
    }

    private static int calculateRegularBackgroundColor(AppConfiguration.Theme theme) {
        String regularBackgroundColor = theme.getButtonsThemeConfig().getRegular().getBackgroundColor();
        // A regular button with no background color is fully transparent.
        return regularBackgroundColor != null ? Color.parseColor(regularBackgroundColor) : Color.TRANSPARENT;
    }

    /**
     * Get Text color to be used in the view
     *
     * @param theme
     * @return colorValue Integer Color Value
     */

    public static int calculateHighlightTextColor(AppConfiguration.Theme theme) {
        AppConfiguration.Theme.ButtonsThemeConfig.ButtonTheme buttonTheme = theme.getButtonsThemeConfig().getHighlight();
        return Color.parseColor(buttonTheme.getTextColor() != null ? buttonTheme.getTextColor() : theme.getTextOnColor());
    }

    public static int calculateRegularTextColor(AppConfiguration.Theme theme) {
        AppConfiguration.Theme.ButtonsThemeConfig.ButtonTheme buttonTheme = theme.getButtonsThemeConfig().getRegular();
        // Regular button text defaults to black, not the theme text color.
        return Color.parseColor(buttonTheme.getTextColor() != null ? buttonTheme.getTextColor() : "#000000");
    }

    /**
     * Get Background shape to be used in highlight view
     *
     * @param theme
     * @return Background drawable
     */
    public static GradientDrawable calculateHighlightBackground(AppConfiguration.Theme theme) {
        return calculateBackground(theme.getButtonsThemeConfig().getHighlight(), calculateHighlightBackgroundColor(theme));
    }

    /**
     * Keeps the highlight border and radius but uses the caller's fill color instead of the
     * computed one.
     */
    public static GradientDrawable calculateHighlightBackground(AppConfiguration.Theme theme, int color) {
        return calculateBackground(theme.getButtonsThemeConfig().getHighlight(), color);
    }

    /**
     * Get Background shape to be used in regular buttons
     *
     * @param theme
     * @return Background drawable
     */
    public static GradientDrawable calculateRegularBackground(AppConfiguration.Theme theme) {
        return calculateBackground(theme.getButtonsThemeConfig().getRegular(), calculateRegularBackgroundColor(theme));
    }

    public static GradientDrawable calculateBackground(AppConfiguration.Theme.ButtonsThemeConfig.ButtonTheme buttonTheme, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Radius and width must be plain integer strings. Integer.parseInt throws
        // NumberFormatException on values like "4.5" or "4px".
        String borderRadius = buttonTheme.getBorderRadius();
        String borderColor = buttonTheme.getBorderColor();
        String borderWidth = buttonTheme.getBorderWidth();
        if (borderRadius != null) {
            gradientDrawable.setCornerRadius(Integer.parseInt(borderRadius));
        } else {
            gradientDrawable.setCornerRadius(0);
        }
        // A stroke is drawn only when both width and color are set. Otherwise a width of 0 removes
        // any border.
        if (borderWidth != null && borderColor != null) {
            gradientDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(borderColor));
        } else {
            gradientDrawable.setStroke(0, 0);
        }
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    /**
     * Get links color to be used in text links
     *
     * @param theme
     * @return Integer Color Value
     */
    public static int calculateLinkColor(AppConfiguration.Theme theme) {
        // Throws if no link color is configured, so check isLinkColorSet first.
        return Color.parseColor(theme.getLinkColor());
    }

    /**
     * Check whether a links color is set for text links
     *
     * @param theme
     * @return true if link color is set by user
     */
    public static boolean isLinkColorSet(AppConfiguration.Theme theme) {
        return theme.getLinkColor() != null;
    }

    /**
     * Get theme color to be used in the view or provide a default one
     *
     * @param theme
     * @return Integer Color Value
     */
    public static int calculateThemeColor(AppConfiguration.Theme theme) {
        // A null or empty theme color falls back to "#999999".
        return Color.parseColor(theme.getColor() != null && !theme.getColor().isEmpty() ? theme.getColor() : "#999999");
    }
}
