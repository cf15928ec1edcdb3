/**
 * Hands out lazy texture loaders backed by one of two channel holders, each created on first use
 * from currentIndex (initially -1) and then cached. load uses channel 0 for indices below 1024 and
 * channel 1 otherwise, and passes the low ten bits as the index, so index 1500 becomes channel 1,
 * index 476.
 */
public final class SlotPool2 extends ResourceSource {
	public ModelHolder[] channels;
	public int currentIndex;

	public SlotPool2() {
		channels = new ModelHolder[2];
		currentIndex = -1;
		for(int i = 0; i < channels.length; i++) channels[i] = null;
	}

	public final BaseAction load(int code, int index) {
		ModelHolder holder;
		if(index < 1024) holder = getChannel(0);
		else holder = getChannel(1);
		return new LazyTextureLoader(holder, code, index & 1023, this);
	}

	public final ModelHolder getChannel(int channel) {
		ModelHolder holder;
		if((holder = channels[channel]) != null) return holder;
		channels[channel] = holder = RecordCache.makeDefaultEntry(currentIndex);
		return holder;
	}
}
