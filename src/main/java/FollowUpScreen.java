/**
 * The chapter list. It is opened again after a chapter ends (code 37), so the icons show the new
 * results; key 39 comes back to it by its column, 12.
 */
public final class FollowUpScreen extends ScriptedScreen {
}
