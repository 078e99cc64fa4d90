/*
 * Font loader for one catalog, built with the catalog as delegate and its fonts data, reporting
 * the catalog identifier.
 */
package net.jalsavo.papyrus;

public class PapyrusCatalogFontLoader extends PapyrusFontLoader {
    protected PapyrusCatalog mCatalog;

    public PapyrusCatalogFontLoader(PapyrusCatalog catalog)
    {
        super(catalog, catalog.getFontsData());
        mCatalog = catalog;
    }

    @Override
    public String getIdentifier()
    {
        return mCatalog.getIdentifier();
    }
}
