package unnamed;

public interface IndexedStore {
	public void put(int index, Object item);

	public int size();
}
