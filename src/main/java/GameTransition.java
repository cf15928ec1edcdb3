/**
 * Sprite that handles the event codes which install it as the current hotbar's
 * handler and detach the handler it replaces.
 */
public final class GameTransition extends Sprite {
  /**
   * Handles the transition event codes; any other code is left unhandled.
   */
  public final boolean handleDefaultEvent(Widget eventSource, int eventCode, int relatedSprite) {
    switch (eventCode) {
      case -112 -> {
        // Detach the source from its parent.
        eventSource.setParent(null);
        return true;
      }
      case -111 -> {
        Hotbar hotbar = GameGlobals.state.camera;
        hotbar.clearSlots();

        this.moveToFront();

        GameGlobals.state.hud.dirty = true;
        hotbar.mode = 0;
        return true;
      }
      case -110 -> {
        // A source other than this transition is told to detach.
        for (GameTransition other = (GameTransition) eventSource; other != this; other = null) {
          ((Widget) null).dispatchEvent(other, -112, -1);
        }
        return true;
      }
      case -109 -> {
        // Take over as the hotbar's handler, then release the handler that is current.
        Hotbar hotbar = GameGlobals.state.camera;
        // The current handler is told to detach before this one replaces it, so the old handler is
        // released while it is still reachable.
        this.dispatchEvent(hotbar.handler, -110, -1);
        hotbar.handler = this;
        hotbar.mode = 0;

        Hotbar current = GameGlobals.state.camera;
        Widget displaySource = current.handler;
        current.moveToFront();

        GameGlobals.state.hud.clear();

        // The handler is cleared before its parent is dropped, so the hotbar never keeps a
        // detached handler.
        current.handler = null;

        displaySource.setParent(null);
        return true;
      }
    }
    return false;
  }
}
