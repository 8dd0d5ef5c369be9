/*
 * Resolves a display name to a loaded font paired with its font type's string form. The single
 * static method builds a loader, matches the name exactly against fixed string cases, then calls
 * loadFont for the matched FontType and wraps the result with that type's toString() in a
 * FontHolder. This class keeps no state between calls.
 */
package app.font.select;

import android.content.Context;

import app.obnolix.FontHolder;
import app.obnolix.FontLoader;
import app.obnolix.FontType;

public class FontResolver {
    // Maps a Hebrew font display name to its loaded typeface; unknown names fall back to Alef.
    public static FontHolder pickFont(Context context, String fontName) {
        // A new FontLoader is built from the given context on every call, since this class holds
        // no loader field.
        FontLoader fontLoader = new FontLoader(context);

        // A string switch compares with equals, so matching is exact and case-sensitive, and a
        // null fontName throws NullPointerException here rather than reaching the default.
        switch (fontName) {
            case "\u05d0\u05d1\u05d9\u05d2\u05d9\u05dc" -> {
                return new FontHolder(fontLoader.loadFont(FontType.AVIGAIL_FONT), FontType.AVIGAIL_FONT.toString());
            }
            case "\u05e1\u05ea\"\u05dd" -> {
                return new FontHolder(fontLoader.loadFont(FontType.STAM_FONT), FontType.STAM_FONT.toString());
            }
            case "\u05e9\u05e4\u05e8\u05d4" -> {
                return new FontHolder(fontLoader.loadFont(FontType.SHIFRA_FONT), FontType.SHIFRA_FONT.toString());
            }
            case "\u05d3\u05e8\u05e7\u05d5\u05df" -> {
                return new FontHolder(fontLoader.loadFont(FontType.DRAGON_FONT), FontType.DRAGON_FONT.toString());
            }
            case "\u05e9\u05de\u05d5\u05d0\u05dc" -> {
                return new FontHolder(fontLoader.loadFont(FontType.SHMUEL_FONT), FontType.SHMUEL_FONT.toString());
            }
            case "\u05e4\u05dc\u05d0\u05d9" -> {
                return new FontHolder(fontLoader.loadFont(FontType.WONDERLAND_FONT), FontType.WONDERLAND_FONT.toString());
            }
            case "\u05d8\u05e8\u05e9\u05d9\u05dd" -> {
                return new FontHolder(fontLoader.loadFont(FontType.TRASHIM_FONT), FontType.TRASHIM_FONT.toString());
            }
            // Matching is whole-string, so this two-word name never falls into the shorter case
            // above, even though it begins with the same text.
            case "\u05e1\u05ea\"\u05dd \u05e1\u05e4\u05e8\u05d3" -> {
                return new FontHolder(fontLoader.loadFont(FontType.STAM_SFARD), FontType.STAM_SFARD.toString());
            }
            case "\u05d0\u05dc\u05e3" -> {
                return new FontHolder(fontLoader.loadFont(FontType.ALEF_FONT), FontType.ALEF_FONT.toString());
            }
            case "\u05e4\u05e8\u05e0\u05e7" -> {
                return new FontHolder(fontLoader.loadFont(FontType.FRANK_FONT), FontType.FRANK_FONT.toString());
            }
            case "\u05e9\u05d5\u05e4\u05e8" -> {
                return new FontHolder(fontLoader.loadFont(FontType.SHOFAR_FONT), FontType.SHOFAR_FONT.toString());
            }
            // Gives the same FontHolder contents as the ALEF case, so callers cannot tell an
            // unmatched name from that one.
            default -> {
                return new FontHolder(fontLoader.loadFont(FontType.ALEF_FONT), FontType.ALEF_FONT.toString());
            }
        }
    }
}
