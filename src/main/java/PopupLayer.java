/**
 * A popup screen of kind 11, built and timed with node 425997. dispose clears the frame of every
 * tile at child positions from menuList.count upward in the list's first child and detaches it
 * before the base dispose runs. Key -84 is stored as the selected index, triggers a rearrangement,
 * sets state2 to 3 and is consumed; other keys go to the base screen. layoutAll moves each item's
 * last child tile onto the item's parent and aligns it to the item's bottom-right corner.
 */
public final class PopupLayer extends BaseScreen {
	public final int getKind() {
		return 11;
	}

	public PopupLayer() {
		super(425997);
		startTimer(425997, 0, 0);
	}

	public final void dispose() {
		Sprite list = menuList;
		if (list.countChildren() > 0) {
			Sprite first = (Sprite) list.getChild(0);

			int i = first.countChildren() - 1;
			while (i >= menuList.count) {
				AnimatedTile tile = (AnimatedTile) first.getChild(i);
				tile.frame = null;
				tile.setFrame(tile.frameIndex);
				tile.setParent(null);

				--i;
			}
		}

		super.dispose();
	}

	public final boolean handleKey(int key) {
		boolean processed = false;
		if (key == -84) {
			selectedIndex = key;
			arrangeContents();
			state2 = 3;
			processed = true;
		}

		return processed || super.handleKey(key);
	}

	public final void layoutAll() {
		super.layoutAll();
		SelectionList list = menuList;
		for (int i = 0; i < list.count; i++) {
			Cannon cannon = (Cannon) list.children[i];
			Widget tile = (AnimatedTile) cannon.getChild(cannon.countChildren() - 1);
			tile.setParent(cannon.parent);
			tile.setPosition((short) (cannon.left + cannon.width - tile.width),
					(short) (cannon.top + cannon.height - tile.height));
		}
	}

	public final int getItemType() {
		return 2;
	}

	public final int getMinHeight() {
		return 4;
	}
}
