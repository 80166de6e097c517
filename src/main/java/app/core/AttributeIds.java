package app.core;

/**
 * Arrays of style attribute ids.
 */
public abstract class AttributeIds {

    /**
     * Layout attribute ids.
     */
    public static final int[] layoutAttrIds={
        2130968999,
        2130969362,
        2130969453,
        2130969458,
        2130969666,
        2130969670,
        2130970002};

    /**
     * Color attribute ids.
     */
    public static final int[] colorAttrIds={
        2130968653,
        2130969268,
        2130969590,
        2130969609,
        2130969631};
}
