/*
 * Groups integer attribute ids into named public arrays, plus small index constants, all static
 * fields of an abstract class that is used without an instance.
 */
package resource.ids;

public abstract class StyleableAttrIds {

    public static int[] generalAttrs = {
            16843173,
            16843551,
            16844359,
            2130968626,
            2130969185
    };

    public static int[] variantAttrs = {
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969089,
            2130969090,
            2130969091
    };

    public static int[] textAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969083,
            2130969092,
            2130969093,
            2130969094,
            2130969779
    };

    public static int[] sizeAttrs = {
            16842755,
            16842960,
            16842961
    };

    /**
     * Holds the first and third values of sizeAttrs, without the second.
     */
    public static int[] borderAttrs = {
            16842755,
            16842961
    };

    public static int[] colorAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    /**
     * Its first value also opens generalAttrs.
     */
    public static int[] spacingAttrs = {
            16843173,
            16844052
    };

    /**
     * These constants pair up by value: attrIndexUnset and attrIndexNone are both 0, and
     * attrIndexFirst and attrIndexDefault are both 1, so comparing a value with these constants
     * cannot tell the two names of a pair apart.
     */
    public static int attrIndexUnset = 0;
    public static int attrIndexFirst = 1;
    public static int attrIndexSecond = 2;
    public static int attrIndexNone = 0;
    public static int attrIndexDefault = 1;
}
