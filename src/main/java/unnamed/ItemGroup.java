package unnamed;

/**
 * Spatial index over several layers, queried one after another; each layer's item indices are
 * shifted by the sizes of the layers before it.
 */
class ItemGroup extends CompositeSequence implements EventHandler {

	public void onEvent(BoundingBox rec, ProgressCallback e, int time) {
		int count = size2();
		EventHandler child;
		for (int i = 0; i < count; i++) {
			child = (EventHandler)getChild(i);
			child.onEvent(rec, e, time);
			// Each child's indices start after the items of the ones before it: sizes 100 and 50
			// start the third child at time + 150.
			time += child.size();
		}
	}

}
