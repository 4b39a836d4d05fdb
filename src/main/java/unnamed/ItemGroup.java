package unnamed;

/**
 * Group of schedulers that are run one after another, each one shifted by the
 * delays of those before it.
 */
class ItemGroup extends CompositeSequence implements Scheduler {

	public void onEvent(BoundsRecord rec, Event e, int time) {
		int count = size2();
		Scheduler child;
		for (int i = 0; i < count; i++) {
			child = (Scheduler)getChild(i);
			child.onEvent(rec, e, time);
			// Each child starts after the delays of the ones before it: delays 100 and 50 start
			// the third child at time + 150.
			time += child.getDelay();
		}
	}

}
