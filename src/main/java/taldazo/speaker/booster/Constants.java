/*
 * Holds the hex color that MainActivity parses to tint both seek bars.
 */
package taldazo.speaker.booster;

public class Constants {
    public static final String CONTROL_COLOR = "#42f4a1";
}
