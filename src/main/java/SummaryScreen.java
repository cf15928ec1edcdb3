/**
 * Menu screen that shows a header text through a scrolling footer layer.
 */
public final class SummaryScreen extends BaseScreen {
  public ScrollingLayer footer; // Scrolling layer that displays the header text.
  public WrappedText header; // Text handed to the footer layer.

  public SummaryScreen() {
    super(425997);
    startTimer(425997, 0, 0);
  }

  public final void onExit() {
    if (this.header != null) {
      this.header.setParent(null);
      this.header = null;
    }

    if (footer != null) {
      // The ticker state is reset before it is unregistered so it stops before being detached.
      footer.state = 0;
      footer.unregister();
      footer.setParent(null);
      footer = null;
    }

    super.onExit();
  }

  public final boolean handleKey(int key) {
    // The confirm key is handled here; any other key goes to the base screen.
    boolean handled = false;
    // Key -74 records the key as the selection, hides the contents and moves the screen to state
    // 3.
    if (key == -74) {
      this.selectedIndex = key;
      this.arrangeContents();
      this.state2 = 3;
      handled = true;
    }

    return handled || super.handleKey(key);
  }

  public final int getKind() {
    return 12;
  }

  public final void layoutAll() {
    super.layoutAll();
    // The header text is handed to the footer layer each time the screen lays out.
    this.footer.start(this.header, 20, 1);
  }

  public final short getTopMargin() {
    // The top margin leaves 55 pixels plus the title and footer heights.
    return (short)(55 + super.background.height + this.footer.height);
  }

  public final void beginSwipe() {
    super.beginSwipe();
    this.header.setVisible(true);
    this.footer.setVisible(true);
    // The footer is updated here only if it is not already running.
    if (!this.footer.isRunning()) {
      this.footer.onUpdate();
    }

  }

  public final void arrangeContents() {
    this.header.setVisible(false);
    this.footer.setVisible(false);
    if (this.footer.isRunning()) {
      this.footer.state = 0;
      this.footer.unregister();
      this.footer.reset();
    }

    super.arrangeContents();
  }
}
