/**
 * Menu screen that offers up to four options drawn at random from two '|'-separated line lists,
 * adding lines from titleText with value 1 and lines from messageText with value -2. Choosing an
 * option in cancelMenu adds its cost to score, with a floor of zero. It then shows the change in
 * the upper panel, slides that panel upward through an AnimationTrack, shows the new score in the
 * lower panel and draws a fresh set of options. layoutAll must run before cancelMenu,
 * arrangeContents or beginSwipe, because it builds the panels and labels they use. onExit stops
 * the animation and detaches both panels.
 */
public final class BattleMenu2 extends ChoiceScreen {
  // Menu screen whose options are picked from two '|'-separated line lists;
  // choosing an option adjusts the score and animates the change.
  public int score;
  private Sprite upperPanel; // Shows the change applied by the last choice.
  private WrappedText upperLabel; // Shows the change as "+1" or "-2".
  private Sprite lowerPanel; // Shows the running score.
  private WrappedText lowerLabel; // Shows the running score as text.
  private AnimationTrack animator; // Slides the upper panel after a choice.
  public NullTermString titleText = new NullTermString('\0'); // '|'-separated lines offered with value 1.
  public NullTermString messageText = new NullTermString('\0'); // '|'-separated lines offered with value -2.

  public BattleMenu2(int selectionSet) {
    super(selectionSet);
    startTimer(selectionSet, 0, 0);
  }

  public final int getKind() {
    return 1;
  }

  public final void onExit() {
    // The slide track is stopped first so that nothing drives the upper panel after it is
    // detached.
    this.clearAnimator();
    // Child 0 is taken to be the background and child 1 the label, the order in which layoutAll
    // attaches them.
    if (this.lowerPanel != null) {
      ((WrappedText)this.lowerPanel.getChild(1)).setParent(null);
      this.lowerLabel = null;
      BorderedSprite background = (BorderedSprite)this.lowerPanel.getChild(0);
      // The background drops its image target before it leaves the panel.
      background.setTarget(null);
      background.setParent(null);
      this.lowerPanel.setParent(null);
      this.lowerPanel = null;
    }

    if (this.upperPanel != null) {
      ((WrappedText)this.upperPanel.getChild(1)).setParent(null);
      this.upperLabel = null;
      BorderedSprite background = (BorderedSprite)this.upperPanel.getChild(0);
      background.setTarget(null);
      background.setParent(null);
      this.upperPanel.setParent(null);
      this.upperPanel = null;
    }

    super.onExit();
  }

  public final void onTick(int time, int delta) {
    super.onTick(time, delta);
    // The upper panel stays visible after its slide and is hidden only once the track's offset
    // passes 500; cancelMenu packs the slide's second keyframe with 250.
    if (this.state2 == 2 && this.animator != null && this.animator.offset > 500) {
      this.upperPanel.setVisible(false);
    }
  }

  public final void cancelMenu() {
    GameGlobals.state.hud.clear();
    // The cost of the option under the cursor is read before the options are replaced further
    // down.
    short delta = this.optionCosts[this.cursor];
    this.score += delta;
    // The floor keeps the score from going negative: a score of 1 with a cost of -2 gives -1,
    // which becomes 0.
    if (this.score < 0) {
      this.score = 0;
    }

    // Key 8 is pressed for a loss and key 9 for a gain; a zero cost presses neither.
    if (delta < 0) {
      ((GameMain)GameGlobals.state.camera).menuState.pressKey(8);
    } else if (delta > 0) {
      ((GameMain)GameGlobals.state.camera).menuState.pressKey(9);
    }

    // Any cost not above zero is shown as "-2".
    this.upperLabel.setText(new NullTermString(delta > 0 ? "+1" : "-2"), true);
    this.lowerLabel.setText(RecordCache.makeLabel(this.score), true);
    this.upperPanel.setVisible(true);
    this.clearAnimator();
    // The absolute top of the chosen option is converted into this screen's coordinates, so the
    // panel's bottom edge sits on that option.
    this.upperPanel.setPosition(this.upperPanel.left, (short)(this.options[this.cursor].getAbsoluteTop() - super.top - this.upperPanel.height));
    int[] posSamples = new int[2];
    int s0y = this.upperPanel.top;
    // The slide ends one panel height above where it starts.
    int s1y = (short)(this.upperPanel.top - this.upperPanel.height);
    short[] samples = RecordCache.newSectionIndex((short)2);
    samples[5] = 1;
    posSamples[0] = this.upperPanel.left;
    posSamples[1] = s0y;
    // The start point is packed with 0 and the end point with 250.
    GameGlobals.packCodeBits(0, 0, posSamples, samples);
    posSamples[0] = this.upperPanel.left;
    posSamples[1] = s1y;
    GameGlobals.packCodeBits(1, 250, posSamples, samples);
    ShapeAnimator slide = new ShapeAnimator();
    slide.attach(this.upperPanel, slide.slot);
    slide.samples = samples;
    slide.attach(slide.owner, 1);
    this.animator = new AnimationTrack();
    this.animator.addChild(slide);
    // The track plays once; clearAnimator sets looping back to true before it drops the track.
    this.animator.looping = false;
    this.animator.register();
    // Every choice replaces the whole option list with a new random pick from both lists.
    this.clearOptions();
    this.interleave(this.titleText, this.messageText);
    super.layoutOptions();
    GameGlobals.state.hud.dirty = true;
  }

  public final void layoutAll() {
    // Panels and labels are created only once and then reused; every call reattaches and hides
    // them.
    super.layoutAll();
    SerialObject resources = this.handle2.model;
    if (this.lowerPanel == null) {
      this.lowerPanel = new Sprite();
      BorderedSprite background = new BorderedSprite();
      ImageLoader image = (ImageLoader)resources.getValue(12);
      background.setTarget(image);
      // The style selects which data block is loaded into the image.
      int dataId = 19;
      if (this.selectedIndex == 2) {
        dataId = 20;
      }

      byte[] data = (byte[])resources.getValue(dataId);
      image.applyData(image.sprite, data);
      background.setParent(this.lowerPanel);
      this.lowerPanel.setSize(background.width, background.height);
    }

    this.lowerPanel.setParent(this);
    this.lowerPanel.setVisible(false);
    if (this.lowerLabel == null) {
      this.lowerLabel = new WrappedText();
    }

    RecordCache.configureItem(this.lowerLabel, RecordCache.makeLabel(0), this.loadIcon(6), this.lowerPanel, true, (byte)1, this.lowerPanel.width, this.lowerPanel.height);
    // The label is centred vertically: a panel 40 high holding a label 20 high places the label at
    // y 10.
    this.lowerLabel.setPosition((short)0, (short)((this.lowerPanel.height - this.lowerLabel.height) / 2));
    super.timer.setParent(null);
    super.timer.setParent(this);
    TextLayout font = this.loadIcon(5);
    if (this.upperPanel == null) {
      this.upperPanel = new Sprite();
      BorderedSprite background = new BorderedSprite();
      background.setTarget((ImageResource)resources.getValue(11));
      background.setParent(this.upperPanel);
      short width = background.width;
      // The panel is at least as tall as the font needs.
      short imageHeight = background.height;
      short panelHeight = ((TileLookup)font.font).data[1];
      if (imageHeight > panelHeight) {
        panelHeight = imageHeight;
      }

      this.upperPanel.setSize(width, panelHeight);
      // The panel's right edge lines up with the right edge of frameList, at the top of the
      // screen.
      this.upperPanel.setPosition((short)(this.frameList.left + this.frameList.width - this.upperPanel.width), (short)0);
    }

    this.upperPanel.setParent(this);
    this.upperPanel.setVisible(false);
    if (this.upperLabel == null) {
      this.upperLabel = new WrappedText();
    }

    // The text starts as a single space until cancelMenu sets "+1" or "-2".
    RecordCache.configureItem(this.upperLabel, new NullTermString(" "), font, this.upperPanel, true, (byte)1, this.upperPanel.width, this.upperPanel.height);
    this.upperLabel.setPosition((short)0, (short)((this.upperPanel.height - this.upperLabel.height) / 2));
  }

  public final void stopMusic() {
    // The final score is passed to the root view along with state 3.
    RecordCache.getRootView().requestState((byte)3, this.score);
  }

  public final void arrangeContents() {
    super.arrangeContents();
    // Both panels are hidden here; beginSwipe shows the lower panel again.
    this.upperPanel.setVisible(false);
    this.lowerPanel.setVisible(false);
  }

  public final void beginSwipe() {
    super.beginSwipe();
    if (super.timer != null) {
      Sprite resultSprite = super.timer;
      // The timer and the lower panel, which overlap by 7, are centred together in the space right
      // of x 98. For a width of 240, a timer 60 wide and a panel 50 wide, x = 98 + (240 - 98 -
      // 103) / 2 = 117.
      short x = (short)(98 + (super.width - 98 - (resultSprite.width + this.lowerPanel.width - 7)) / 2);
      resultSprite.setPosition(x, resultSprite.top);
      // The lower panel starts 7 before the timer's right edge and is centred vertically on the
      // timer.
      this.lowerPanel.setPosition((short)(resultSprite.left + resultSprite.width - 7),
          (short)(resultSprite.top + (resultSprite.height - this.lowerPanel.height) / 2));
    }

    this.lowerPanel.setVisible(true);
  }

  private void showLines(int line, NullTermString lines, int value) {
    int left = 0;
    int lineIndex = 0;

    for (int separator = 0; separator != -1; ++lineIndex) {
      separator = lines.indexOfString(new NullTermString("|"), left);
      // Line numbers count from zero; a line beyond the last line adds nothing.
      if (line == lineIndex) {
        if (separator == -1) {
          // The last line has no separator after it, so a length of -1 takes the rest of the
          // string.
          this.addOption(lines.substring(left, -1), value);
        } else {
          this.addOption(lines.substring(left, separator - left), value);
        }

        // Setting separator to -1 ends the loop once the requested line has been added.
        separator = -1;
      }

      left = separator + 1;
    }
  }

  public final void interleave(NullTermString plusLines, NullTermString minusLines) {
    int plusCount = RecordCache.countSeparators(plusLines);
    int minusCount = RecordCache.countSeparators(minusLines);
    ShuffleDeck shuffleA = new ShuffleDeck(plusCount - 1);
    ShuffleDeck shuffleB = new ShuffleDeck(minusCount - 1);
    // The number of picks is capped at four.
    int total = plusCount + minusCount;
    if (total >= 4) {
      total = 4;
    }

    int plusPicked = 0;
    int minusPicked = 0;

    for (int i = 0; i < total; ++i) {
      int randBit = GameGlobals.randomBelow(1);
      // The first list is picked only while it is not ahead of the second and a random bit allows it;
      // once the second list's count reaches total - 1 the first is always picked.
      if (((minusPicked >= plusPicked && i < total - 2) || minusPicked > plusPicked) && randBit == 0 || minusPicked == total - 1) {
        // size serves as a cursor into the shuffled order and moves forward once per line taken
        // from that list.
        int line = shuffleA.order[shuffleA.size];
        ++shuffleA.size;
        this.showLines(line, plusLines, 1);
        ++plusPicked;
      } else {
        int line = shuffleB.order[shuffleB.size];
        ++shuffleB.size;
        this.showLines(line, minusLines, -2);
        ++minusPicked;
      }
    }

    // The order arrays are dropped once all picks have been made.
    shuffleA.order = null;
    shuffleB.order = null;
  }

  public final void clearAnimator() {
    if (this.animator != null) {
      this.animator.unregister();
      // Offset and looping are reset before the track is released.
      this.animator.offset = 0;
      this.animator.looping = true;

      for (int i = 0; i < this.animator.children.size(); ++i) {
        ShapeAnimator shape = (ShapeAnimator)this.animator.children.elementAt(i);
        this.animator.removeChild(shape);
      }

      this.animator = null;
    }
  }
}
