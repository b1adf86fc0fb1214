/*
 * Parses a brace-wrapped, comma-separated string of four numbers into top, left, bottom and right
 * insets, in that order, and falls back to all zeros on any error.
 */
package com.gardafen.members.sdk.views;

public final class Padding {

    public float top = 0;
    public float left = 0;
    public float bottom = 0;
    public float right = 0;

    public Padding(String stringObject){

        try {
            stringObject = stringObject.replace("{", "");
            stringObject = stringObject.replace("}", "");

            String[] parts = stringObject.split(",");

            if (parts.length != 4) {
                throw new Exception();
            }

            // For example, {1,2,3,4} gives top 1, left 2, bottom 3, right 4.
            left = Float.parseFloat(parts[1]);
            top = Float.parseFloat(parts[0]);
            right = Float.parseFloat(parts[3]);
            bottom = Float.parseFloat(parts[2]);

        } catch (Exception e) {
            // All four are reset because a parse failure can come after some fields have already
            // been assigned.
            e.printStackTrace();
            left = 0;
            top = 0;
            right = 0;
            bottom = 0;
        }
    }

    public Padding() {
    }

    @Override
    public String toString() {
        return "top: " + top + ", left: " + left + ", bottom: " + bottom + ", right: " + right + "\n";
    }

}
