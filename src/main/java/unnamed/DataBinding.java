/*
 * Holds the four collaborators given to the constructor and hands them out through getters, plus
 * one handler slot that is filled after construction. onEvent walks the view in index order,
 * loading each entry into one ParsedHeader and passing it with its index to the callback.
 */
package unnamed;

public class DataBinding implements AppContext
{
    private final PathIndex view;

    private final LabelSource model;
    private final IndexedStringArray data;
    private final BoundingBox handler;
    private EventHandler style;

    public DataBinding(IndexedStringArray data, LabelSource model, PathIndex view, BoundingBox handler)
    {
        this.view = view;
        this.model = model;
        this.data = data;
        this.handler = handler;
    }

    public void onEvent(ProgressCallback callback)
    {
        int length = view.size();

        // One header is reused for every entry, so a callback that keeps a reference to it sees it
        // overwritten by the next loadItem.
        ParsedHeader h = new ParsedHeader();
        for (int i = 0; i < length; i++)
        {
            view.loadItem(i, h);

            callback.onProgress(h, i);
        }
    }

    public TextLookup getSettings()
    {
        return data;
    }

    public LabelSource getScheduler()
    {
        return model;
    }

    public ItemLoader getResources()
    {
        return view;
    }

    public BoundingBox getScreen()
    {
        return handler;
    }

    // Stores the handler returned by getView()
    public void setHandler(TreeWalker handler)
    {
        this.style = handler;
    }

    /**
     * Returns null until setHandler has been called.
     */
    public EventHandler getView()
    {
        return style;
    }
}
