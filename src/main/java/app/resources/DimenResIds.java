package app.resources;

// Raw resource id
public abstract class DimenResIds {

    /**
     * Hard-coded id; renaming or regenerating resources does not update this value.
     */
    public static final int paddingId = 2131493010;

}
