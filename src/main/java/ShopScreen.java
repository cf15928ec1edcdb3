/**
 * Shows a shop view built from two models that share the camera's itemGrid. onEnter creates the
 * list model and then the detail model from the list's payload. isEnabled stays false until both
 * report ready. onPause then builds a centered header panel from the list image and a full-width
 * footer panel below it, and makes the screen visible. onResume and dispose release both models,
 * so a later onEnter loads them again.
 */
public final class ShopScreen extends ScheduledTask {

  private PacketDecoder listModel;
  private Board detailModel;

  private BorderedSprite headerPanel;
  private BorderedSprite footerPanel;

  private int listLength;
  private int itemCount;

  /**
   * The screen starts hidden at 240 × 0x190 (400); onPause makes it visible.
   */
  public ShopScreen(int parent, int listLength, int itemCount){
    super(parent);
    this.listLength = listLength;
    this.itemCount = itemCount;
    startTimer(parent, listLength, itemCount);
    clip = true;
    setSize((short) 240, (short) 0x190);
    setVisible(false);
  }

  /**
   * Needs onEnter to have run, since it reads both models' images.
   */
  public final void onPause(){
    // The superclass runs first, before the panels are rebuilt.
    super.onPause();
    if (headerPanel == null) {
      headerPanel = new BorderedSprite();
    }
    ImageResource image = this.listModel.result;
    headerPanel.setSize(image.width, image.height);
    headerPanel.setTarget(image);
    headerPanel.setParent(this);
    // The header is centered horizontally: with width 240 and an image 200 wide, panelX is (240 −
    // 200) / 2 = 20.
    short panelX = (short) ((this.width - image.width) / 2);
    short panelY = 0;
    headerPanel.setPosition(panelX, panelY);
    if (footerPanel == null) {
        footerPanel = new BorderedSprite();
    }
    ImageResource footerImage = this.detailModel.image;
    footerPanel.flipH = true;
    // The footer spans the full 240 width, is mirrored horizontally and sits directly below the
    // header at y = header height.
    footerPanel.setSize((short) 240, footerImage.height);
    footerPanel.setTarget(footerImage);
    footerPanel.setParent(this);
    footerPanel.setPosition((short) 0, (short) image.height);
    setVisible(true);
  }

  public final void onEnter(){
    super.onEnter();
    this.listModel = new PacketDecoder(this.listLength, this.itemCount, ((GameMain) GameGlobals.state.camera).itemGrid);
    this.listModel.reset();
    // The detail model is built from listModel.payload, so the list model must be created and
    // reset first.
    this.detailModel = new Board(this.listModel.payload, ((GameMain) GameGlobals.state.camera).itemGrid);
    this.detailModel.reset();
    RecordCache.resetModels();
  }

  public final boolean isEnabled(){
    if (!super.isEnabled()) {
      return false;
    }
    // Both models are null before onEnter and after clearModels; in either case the screen reports
    // not enabled.
    if (listModel == null || !listModel.isReady()) {
      return false;
    } else if (detailModel == null || !detailModel.isReady()) {
      return false;
    }
    return true;
  }

  /**
   * Models are released when loading is abandoned, so onEnter loads them again later.
   */
  public final void onResume(){
    clearModels();
    super.onResume();
  }

  public final void dispose() {
    if (footerPanel != null) {
      // Each panel is detached and has its target cleared before the reference is dropped.
      footerPanel.setParent(null);
      footerPanel.setTarget(null);
      footerPanel = null;
    }
    if (headerPanel != null) {
      headerPanel.setParent(null);
      headerPanel.setTarget(null);
      headerPanel = null;
    }
    this.clearModels();
    super.dispose();
  }

  /**
   * Returns the fixed kind value 0x20.
   */
  public final int getKind(){return 0x20;}

  public final void onExit() {
      super.onExit();
  }

  /**
   * Updates each model, clears its owner and drops it, detail model first. A model that is already
   * null is skipped, so both onResume and dispose can call this.
   */
  private void clearModels() {
      if (this.detailModel != null)
      {
          UpdatableComponent model = this.detailModel;
          model.update();
          model.owner = null;
          this.detailModel = null;
      }
      if (this.listModel != null)
      {
          UpdatableComponent model = this.listModel;
          model.update();
          model.owner = null;
          this.listModel = null;
      }
  }

}
