/**
 * The script a paging panel jumped to last.
 */
public final class ScriptState {
    public static String currentScript;
}
