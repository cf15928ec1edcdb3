/**
 * An option menu of kind 19 that enables the RecordCache panel whenever contents are arranged; on
 * dismiss it writes 0 through the engine, syncs protocol 0 with 1, and disables the panel.
 */
public final class MusicScene extends AbstractOptionMenu {
   public MusicScene(int id) {
      super(id);
      this.startTimer(id, 0, 0);
   }

   public final int getKind() {
      return 19;
   }

   public final void arrangeContents() {
      super.arrangeContents();
      RecordCache.getPanel().setEnabled(true);
   }

   public final void dismiss() {
      super.dismiss();
      SaveCodec engine = GameGlobals.getEngine();
      engine.write(0);
      engine.protocols[0].sync(1);
      RecordCache.getPanel().setEnabled(false);
   }

   public final boolean hasExtraPanel() {
      return true;
   }

   public final int getMinHeight() {
      return -22;
   }
}
