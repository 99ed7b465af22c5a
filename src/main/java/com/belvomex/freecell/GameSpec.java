/*
 * Holds a game layout as a code string plus a free-text description, and parse builds one from a
 * single line of text, rejecting input with no semicolon or a code of the wrong length.
 */
package com.belvomex.freecell;

import android.util.Log;

/**
 * A game layout, read from a line of the form {@code layoutCode;description}.
 * The layout code has 3 characters per card and must be 156 or 104 characters long.
 * Anything after the first line break is ignored.
 */
class GameSpec {
    /**
     * Built through the constructor, so parse's checks never run on it; its layout code is 156
     * characters long.
     */
    static final GameSpec DEFAULT_SPEC = new GameSpec(
            "034013044134101071112111073052094082" +
                    "132131062113043021074124011091133" +
                    "092072033031023032084122051064121" +
                    "114014104063081012083093022123042" +
                    "053024041102061054103",
            "86 8D 58 3a 3D 43 5b 5D 5C 8D 2c 2d 25 26 2C 2D " +
                    "2H b2 d2 4b 4S 4H 6H 7S " +
                    "72 37-2 3C 6C 8C cC 1c 31 13-2 12-2 1H 6H 6H 1H " +
                    "1S 37-3 3S aS 2S 7S 7H 6S 7S 71-3 73 7D " +
                    "2D 61 6a 6C 2C 1C 2H 1H 2S 1S " +
                    "4S 4D 8D 8H cD 7D 52-2 5C 1D " +
                    "4S 8C 2C 2D aC bH 3H");

    final String layoutCode;
    final String description;

    GameSpec(String layoutCode, String description) {
        this.layoutCode = layoutCode;
        this.description = description;
    }

    static GameSpec parse(String s) {
        StringBuilder layoutCodeSB = new StringBuilder(512);
        String layoutCode = null;
        // Each semicolon moves the text gathered so far into layoutCode and starts over, so with
        // several semicolons the code is the part between the last two: "A;B;C" gives code B and
        // description C.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\n') {//whatever follows after is ignored
                break;
            } else if (ch == ';') {
                layoutCode = layoutCodeSB.toString();
                layoutCodeSB.setLength(0);
            } else {
                layoutCodeSB.append(ch);
            }
        }
        String description = layoutCodeSB.toString();
        // Both failures are logged and return null, which callers must handle.
        if (layoutCode == null) {
            Log.e("FreeCell", " **** ERROR: invalid string, missing semicolon: " + s);
            return null;
        } else if (layoutCode.length() != 156 && layoutCode.length() != 104) {
            Log.e("FreeCell", " **** ERROR: invalid length " + layoutCode.length() + " in " + s);
            return null;
        }
        return new GameSpec(layoutCode, description);
    }
}
