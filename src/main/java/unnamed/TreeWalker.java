package unnamed;

public class TreeWalker implements EventHandler {
	public final short[] data;
	private final ItemLoader store;
	private final int rootIndex;

	public TreeWalker(short[] data, ItemLoader store) {
		this.data = data;
		this.store = store;
		rootIndex = (this.data[0] << 16) | (this.data[1] & 0xffff);
	}

	public void onEvent(BoundingBox bounds, ProgressCallback callback,
			int base) {
		BoundingBox myBounds = new BoundingBox();
		walkNode(rootIndex, bounds, callback, myBounds, new ParsedHeader(), base);
	}
	
	private final void walkNode(int myIndex, BoundingBox bounds, ProgressCallback callback, BoundingBox myBounds, ParsedHeader header,int  base) {
		myBounds.setBounds(readEntry((myIndex + 1)), readEntry((myIndex + 1 + 2)), readEntry((myIndex + 1 + 4)), readEntry((myIndex + 1 + 6)));
		if(!myBounds.containsBox(bounds)) return;
		int numChildren=data[myIndex]&0xff;
		int numItems=(data[myIndex]>>>8)&0xff;
		int pos=myIndex+1+8;
		while(numChildren>0) {
			int ref=data[pos];
			pos++;
			// negative entries are 31-bit references spread over two shorts
			if(ref<0) {
				ref=((ref&0x7fff)<<16)|(data[pos]&0xffff);
				pos++;
			}
			walkNode(ref, bounds, callback, myBounds, header, base);
			numChildren--;
		}
		while(numItems>0) {
			int ref=data[pos]&0xffff;
			pos++;
			store.loadItem(ref, header);
			header.copyPosition(myBounds);
			if(myBounds.containsBox(bounds)) {
				callback.onProgress(header, base+ref);
			}
			numItems--;
		}
	}
	private final long	readEntry(int i) {
		long val = data[i] << 16 | data[i + 1] & 0xffff;
		return (val);
	}

	public void put(int index, Object item) {
		store.put(index,  item);
	}

	public int size() {
		return (store.size());
	}
}
