package com.privorix.development.utilities;

/**
 * An object that can be loaded from, saved to and removed from its data store.
 */
public interface PersistantObject {

    public void loadData() throws Exception;

    public void saveData() throws Exception;

    public void destroyData() throws Exception;

    /**
     * True until the object has been loaded or saved.
     */
    public boolean isNew();
}
