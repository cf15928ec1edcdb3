/**
 * Container widget that links its children through each child's below field from firstChild to
 * lastChild and places them at its own left and top minus a scroll origin (originX, originY).
 * paint adds that shift to the graphics offset, can narrow the clip to the visible window, paints
 * visible children first to last and undoes the shift; findAt walks children last to first, so the
 * child painted on top is hit first. computeOffset and alignTo scroll the origin until a
 * descendant is inside the window.
 */
public class Sprite extends Widget
{
  public short  originY;
  public short  originX;
  public boolean clip;
  public byte   layer = -1;
  public Widget firstChild;
  public Widget lastChild;

  public Sprite()
  {
  }

  public Sprite(Sprite parent)
  {
    setParent(parent);
  }

  public void paint(Sprite2 graphics)
  {
    // e.g. left 10 and originX 4 give dx 6, so a child at x 0 draws 6 to the right of the parent's
    // offset.
    short dx = (short)(this.left - this.originX);
    short dy = (short)(this.top - this.originY);
    graphics.offsetX = (short)(dx + graphics.offsetX);
    graphics.offsetY = (short)(dy + graphics.offsetY);
    if (this.clip)
    {
      // The clip is turned into child coordinates and intersected with the window originX to
      // originX + width; e.g. clip 0 to 100 with originX 20 and width 50 leaves 20 to 70.
      short clipOffsetX = (short)(graphics.clipX - graphics.offsetX);
      short clipOffsetY = (short)(graphics.clipY - graphics.offsetY);
      short clipWidth = graphics.clipWidth;
      short clipHeight = graphics.clipHeight;
      short visibleLeft = this.originX;
      short visibleTop = this.originY;
      short width = this.width;
      int clipRight = clipOffsetX + clipWidth;
      int right = visibleLeft + width;
      int clipBottom = clipOffsetY + clipHeight;
      int bottom = visibleTop + this.height;
      if (clipOffsetX > visibleLeft)
        visibleLeft = clipOffsetX;
      if (clipOffsetY > visibleTop)
        visibleTop = clipOffsetY;
      if (clipRight < right)
        right = clipRight;
      if (clipBottom < bottom)
        bottom = clipBottom;
      short visibleWidth = (short)(right - visibleLeft);
      short visibleHeight = (short)(bottom - visibleTop);
      // An empty intersection paints nothing and leaves the clip untouched.
      if ((visibleWidth > 0) && (visibleHeight > 0))
      {
        graphics.setClipOffset(visibleLeft, visibleTop, visibleWidth, visibleHeight);
        paintChildren(graphics);
        // The parent clip is given back from local coordinates, before the offset is undone.
        graphics.setClipOffset(clipOffsetX, clipOffsetY, clipWidth, clipHeight);
      }
    }
    else
    {
      paintChildren(graphics);
    }
    graphics.offsetX = (short)((short)-dx + graphics.offsetX);
    graphics.offsetY += (short)-dy;
  }

  public final void setPosition2(short x, short y)
  {
    this.originX = x;
    this.originY = y;
    super.invalidate();
  }

  public final void movePosition(short dx, short dy)
  {
    this.originX += dx;
    this.originY += dy;
    super.invalidate();
  }

  public final void computeOffset(short[] offsets, Widget target, boolean align)
  {
    int sumX = 0;
    int sumY = 0;
    int dx = 0;
    int dy = 0;
    // Adds left minus origin for each ancestor between target and this sprite, giving target's
    // place in this sprite's child coordinates; a target outside this subtree gets a zero offset.
    Sprite cur = target.parent;
    while ((cur != null) && (cur != this))
    {
      sumX += cur.left - cur.originX;
      sumY += cur.top - cur.originY;
      cur = cur.parent;
    }
    if (cur == null)
    {
      offsets[0] = 0;
      offsets[1] = 0;
    }
    else
    {
      // e.g. originX 0, width 100 and a target at 120, width 30 give leftDelta 120 and rightDelta
      // 50, so dx 50 scrolls it just into view.
      int leftDelta = sumX + target.left - this.originX;
      int topDelta = sumY + target.top - this.originY;
      int rightDelta = leftDelta + target.width - this.width;
      int bottomDelta = topDelta + target.height - this.height;
      boolean wider = target.width > this.width;
      boolean taller = target.height > this.height;
      // A target wider than the window cannot fit, so align picks the edge lined up: true the
      // right, false the left.
      if (wider)
        dx = align ? rightDelta : leftDelta;
      else
      {
        if (leftDelta < 0)
          dx = leftDelta;
        if (rightDelta > 0)
          dx = rightDelta;
      }
      if (taller)
        dy = align ? bottomDelta : topDelta;
      else
      {
        if (topDelta < 0)
          dy = topDelta;
        if (bottomDelta > 0)
          dy = bottomDelta;
      }
      offsets[0] = (short)dx;
      offsets[1] = (short)dy;
    }
  }

  public final void alignTo(Widget target, boolean align)
  {
    short[] offsets = new short[2];
    computeOffset(offsets, target, align);
    movePosition(offsets[0], offsets[1]);
  }

  public final void onVisibilityChange(boolean visible)
  {
    // Children are told first, then the widget itself, then event -122 with 1 or 0 is dispatched.
    for (Widget child = this.firstChild; child != null; child = child.below)
      child.onVisibilityChange(visible);
    super.onVisibilityChange(visible);
    dispatchEvent(this, -122, visible ? 1 : 0);
  }

  // command 14 copies the bounds between this sprite and the given object
  public final void onCommand(int commandId, boolean apply, AnimatedSprite sprite)
  {
    if (apply)
    {
      switch (commandId)
      {
      case 14:
        {
          short[] bounds = sprite.getScreenBounds();
          short x = bounds[0];
          short y = bounds[1];
          short w = bounds[2];
          short h = bounds[3];
          short oldLeft = this.left;
          short oldTop = this.top;
          setBounds(x, y, w, h);
          // The origin moves as far as left moves, so left minus originX, and with it where
          // children are drawn, stays the same once left is x.
          movePosition((short)(x - oldLeft), (short)(y - oldTop));
          return;
        }
      default:
        break;
      }
    }
    else
    {
      switch (commandId)
      {
      case 14:
        sprite.setOffset(this.left, this.top, this.width, this.height);
        return;
      default:
        break;
      }
    }
    super.onCommand(commandId, apply, sprite);
  }

  public Widget findAt(short x, short y)
  {
    Widget result = null;
    if ((this.visible) && (containsPoint(x, y)))
    {
      short localX = (short)(x - this.left + this.originX);
      short localY = (short)(y - this.top + this.originY);
      // previousSibling walks from firstChild each time, so this search grows with the square of
      // the child count.
      for (Widget child = this.lastChild; child != null; child = previousSibling(child))
        if ((result = child.findAt(localX, localY)) != null)
          break;
      if (result == null)
        result = super.findAt(x, y);
    }
    return result;
  }

  public void readState(SerialObject obj)
  {
    super.readState(obj);
    // Field order after the widget's own: origin x, origin y, clip byte, layer byte, a short child
    // count, then that many type-67 values, each given this sprite as parent.
    this.originX = obj.readShort();
    this.originY = obj.readShort();
    this.clip = obj.reader.readByte() != 0;
    this.layer = obj.reader.readByte();
    short count = obj.readShort();
    for (int i = 0; i < count; i++)
    {
      Widget childSprite = (Widget)obj.readValue((byte)67, true);
      childSprite.setParent(this);
    }
  }

  private void paintChildren(Sprite2 graphics)
  {
    for (Widget child = this.firstChild; child != null; child = child.below)
      if (child.visible)
        child.paint(graphics);
  }

  public final short countChildren()
  {
    short count = 0;
    for (Widget child = this.firstChild; child != null; child = child.below)
      count = (short)(count + 1);
    return count;
  }

  public final Widget getChild(int index)
  {
    Widget child = this.firstChild;
    // An index equal to the child count returns null, and a larger one throws.
    for (int i = 0; i < index; i++)
      child = child.below;
    return child;
  }

  public final void appendChild(Widget target)
  {
    Widget last = this.lastChild;
    target.below = null;
    if (last != null)
      last.below = target;
    else
      this.firstChild = target;
    this.lastChild = target;
    target.invalidate();
  }

  public final void removeChild(Widget target)
  {
    Widget next = target.below;
    // For a widget not in the list, previousSibling returns the last child instead of null.
    Widget prev = previousSibling(target);
    if (next == null)
      this.lastChild = prev;
    if (prev != null)
      prev.below = next;
    else
      this.firstChild = next;
    target.below = null;
    target.invalidate();
  }

  private Widget previousSibling(Widget target)
  {
    Widget prev = null;
    Widget cur = this.firstChild;
    while ((cur != null) && (target != cur))
    {
      prev = cur;
      cur = cur.below;
    }
    return prev;
  }
}
