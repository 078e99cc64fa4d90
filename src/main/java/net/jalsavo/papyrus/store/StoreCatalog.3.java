package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * 스토어 카탈로그를 관리한다. 
 * @see StoreCatalogExport
 * @see net.jalsavo.papyrus.store.CatalogDAO
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * This may be null. Every database path checks it and answers with null, 0 or false when it is
     * missing.
     */
    protected CatalogDAO mCatalogDAO;
    
    /**
     * When this is false, reads answer only from the in-memory maps. Writes then do nothing beyond
     * evicting cached display units.
     */
    private boolean mUsesDatabase;
    
    /**
     * These type strings are stored in each DisplayUnit built here. The panes string is also used
     * to find cached units when a whole pane is removed.
     */
    private static final String DISPLAY_UNIT_CATEGORY = "category";
    private static final String DISPLAY_UNIT_BANNER = "banner";
    private static final String DISPLAY_UNIT_PANES = "panes";

    /** 카테고리 리스트를 가지고 있는 컬렉션 */
    protected HashMap<String, Object> mCategories;
    
    /** 화면 리스트를 가지고 있는 컬렉션 */
    protected HashMap<String, Object> mPanes;
    
    /** 카테고리 기준 화면 리스트 컬렉션 */
    protected HashMap<String, Object> mCategorizedPanes;
    
    /** 배너 컬렉션 */
    protected HashMap<String, Object> mBanners;
    
    /** 디스플레이 유닛 캐시 */
    protected HashMap<String, Object> mDisplayUnitCache;

    /**
     * 카테고리 상세정보 조회한다. 
     * @param categoryIdentifier 조회할 카테고리 ID
     * @param subcatalogName 조회할 카테고리가 속한 서브 카탈로그 이름
     * @return 조회된 카테고리 DisplayUnit 아이템
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryIdentifier, String subcatalogName)
    {
    	// 캐시가 존재할경우 조회를 시도한다.
        synchronized (mCategories) {
            // subcatalogName 에 해당하는 카테고리 리스트를 가져온다.
        	ArrayList<?> categories = (ArrayList<?>)mCategories.get(subcatalogName);

            // A subcatalog that has a cached list, even an empty one, still falls through to the
            // database when no element matches. The first element with a matching id wins.
            if (categories != null) {
                for (Object category : categories) {
                    HashMap catalogElement = (HashMap)category;
                    
                    //캐시된 카테고리를 가져온다.
                    String identifier = NSDictionary.getStringForKey(catalogElement, "id");
                    // 인자값으로 넘어온 categoryIdentifier 와 동일한게 있는지 체크한다.
                    if (categoryIdentifier.equals(identifier)) {
                    	//동일한게 있다면 해당 카테고리를 DisplayUnit 등록
                        DisplayUnit displayUnit = new DisplayUnit(categoryIdentifier, DISPLAY_UNIT_CATEGORY, subcatalogName, catalogElement);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        
                        return displayUnit;
                    }
                }	
            }
        }
    	
    	// 캐시에서 매칭되는 것이 없으면 DB 를 조회한다.
    	
        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
        	return null;
        }
        
        // DB 로부터 categoryIdentifier 을 만족하는 DisplayUnit 객체를 구함
        DisplayUnit displayUnit = mCatalogDAO.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogName);
        if (displayUnit == null)
        {
            return null;
        }
        
        appendAuxiliaryForDisplayUnit(displayUnit);
        
        return displayUnit;
    }
    
    /**
     * 인자값으로 넘어온 카테고리(DisplayUnit model) 정보를 가진 서브카탈로그 이름을 가져온다.
     *
     * @param category 조회할 카테고리
     * @return 조회한 서브카탈로그 이름 
     */
    public String getSubcatalogContainsCategory(DisplayUnit category) {
    	// 캐시가 존재할경우 조회를 시도한다.
        synchronized (mCategories) {
            // mCategories is a HashMap, so subcatalogs are scanned in no fixed order. If the same
            // id appears in more than one subcatalog, which name comes back is not defined.
            for (String key : mCategories.keySet()) {
                // category 들을 담고 있는 ArrayList
                ArrayList<?> categories = (ArrayList<?>)mCategories.get(key);
                // Every value stored in mCategories must be a list of element maps. A null value
                // for any key would stop the scan with an exception.
                for (Object obj : categories) {
                    HashMap catalogElement = (HashMap)obj;                    
                    
                    String identifier = NSDictionary.getStringForKey(catalogElement, "id");
                    // category must be non-null. An element without an "id" simply never matches.
                    if (category.getIdentifier().equals(identifier)) {
                    	//동일한게 있다면 key 를 반환
                        return key;
                    }
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
        	return null;        
        }
        
        // DB 에 존재여부 조회하여 리턴
        String subcatalogName = mCatalogDAO.getSubcatalogContainsCategory(category);
        if (subcatalogName != null)
        {
            return subcatalogName;
        }
        
        return null;
    }
    
    /**
     * A cached list for the pane, even an empty one, is authoritative, and the database is not
     * asked. The database is only used when no list is cached under this name.
     */
    public int getNumberOfDisplayUnitsInPanesOfName(String paneName) {        
        // Each cache map is locked on itself only while it is read. The database fallback runs
        // after the lock is released.
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            if (panes != null) {
                return panes.size();
            }
        }
        
        if (mUsesDatabase == false)
        {
            return 0;
        }
        
        if (mCatalogDAO == null) {
            return 0;
        }
        
        int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(paneName);
        // 2147483646 은 DB 조회 결과가 없음을 뜻한다.
        if (count == 2147483646)
        {
            // The special count is reported as 0, so callers see it the same way as an empty pane.
            // Any other value from the DAO is returned unchanged.
            return 0;
        }
        
        return count;
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String paneName) {
        
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            // The in-memory hit requires the index to be below the list size. An index past the
            // end is looked up in the database instead.
            if (panes != null && index < panes.size()) {
                HashMap panesElement = (HashMap)panes.get(index);

                String identifier = NSDictionary.getStringForKey(panesElement, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, panesElement);
                appendAuxiliaryForDisplayUnit(displayUnit);
            
                return displayUnit;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null) {
            return null;
        }
        
        DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, paneName);
        if (displayUnit != null)
        {
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(NSRange range, String paneName) {
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            // When the cached list exists but the range starts at or past its end, the lookup
            // falls through to the database instead of returning an empty list.
            if (panes != null && range.location < panes.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                
                // The end is clamped to the list size, so a range running past the end returns
                // only the elements that exist. For example, location 3 and length 10 on a
                // 5-element list give indices 3 and 4 and a list of two units.
                int rangeEnd = (int)(range.location + range.length);
                rangeEnd = Math.min(rangeEnd, panes.size());

                for (int index = (int)range.location; index < rangeEnd; index += 1) {
                    HashMap panesElement = (HashMap)panes.get(index);
                    String identifier = NSDictionary.getStringForKey(panesElement, "id");
                    
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, panesElement);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null) {
            return null;
        }
        
        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, paneName);
        // Units from the database get the same auxiliary data as cached ones before they are
        // returned.
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String paneName) {
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            // An empty cached list returns an empty result, not null, and the database is not
            // asked. Null comes back only when nothing is cached and the database gives no list.
            if (panes != null) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            
                for (Object element : panes) {
                    HashMap panesElement = (HashMap)element;
                    String identifier = NSDictionary.getStringForKey(panesElement, "id");
                    
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, panesElement);
                    
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }
        
        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInPanesOfName(paneName);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }

    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String paneName, String category) {
        synchronized (mCategorizedPanes) {
            // Categorized panes are nested maps, keyed first by pane name and then by category. A
            // miss at either level falls through to the database.
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);

            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);

                if (paneElements != null) {
                    return paneElements.size();
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return 0;
        }
        
        if (mCatalogDAO == null)
        {
            return 0;
        }

        int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(paneName, category);
        // 2147483646 은 DB 조회 결과가 없음을 뜻한다.
        if (count == 2147483646)
        {
            return 0;
        }
        
        return count;
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String paneName, String category) {
        synchronized (mCategorizedPanes) {
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);
            
            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);

                if (paneElements != null && index < paneElements.size()) {
                    HashMap paneElement = (HashMap)paneElements.get(index);

                    String identifier = NSDictionary.getStringForKey(paneElement, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, paneElement);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnit;
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }

        DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, paneName, category);
        if (displayUnit != null)
        {
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(NSRange range, String paneName, String category) {
        synchronized (mCategorizedPanes) {
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);

            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);            
                
                // Same clamping as the uncategorized range lookup: location 2 and length 4 on a
                // 3-element list yield only index 2.
                if (paneElements != null && range.location < paneElements.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    
                    int rangeEnd = (int)(range.location + range.length);
                    rangeEnd = Math.min(rangeEnd, paneElements.size());
    
                    for (int index = (int)range.location; index < rangeEnd; index += 1) {
                        HashMap paneElement = (HashMap)paneElements.get(index);
                        
                        String identifier = NSDictionary.getStringForKey(paneElement, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, paneElement);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        
                        displayUnits.add(displayUnit);
                    }

                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }

        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, paneName, category);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String paneName, String category) {
        synchronized (mCategorizedPanes) {
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);

            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);

                // As with uncategorized panes, an empty cached list is returned as an empty result
                // without asking the database.
                if (paneElements != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    
                    for (Object element : paneElements) {
                        HashMap paneElement = (HashMap)element;
                        
                        String identifier = NSDictionary.getStringForKey(paneElement, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, paneElement);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        
                        displayUnits.add(displayUnit);
                    }
                
                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }
        
        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(paneName, category);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }
    
    /**
     * The database write is skipped when the database is off, but the cache is still cleared for
     * this unit's identifier.
     */
    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, paneName);
        }
        
        // The cached unit is evicted after the database write and regardless of whether the
        // database is in use. The next lookup then cannot return the unit as it was before this
        // write.
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * This lookup never consults the in-memory panes. It returns null whenever the database is
     * off.
     */
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        
        return null;
    }

    /**
     * The database removal comes first, then the cached unit with this identifier is evicted even
     * when the database is off.
     */
    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
        }
        
        // The eviction is keyed by identifier alone, so a cached unit with the same id is dropped
        // even if it came from another pane.
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.remove(identifier);
        }
    }

    public void removeDisplayUnitsInPanesOfName(String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.removeDisplayUnitsInPanesOfName(paneName);
        }
        
        // The database rows are removed before the matching cached units are cleared by type and
        // pane name.
        removeCachedDisplayUnitsOfType(DISPLAY_UNIT_PANES, paneName);
    }

    /**
     * Only the database is touched here. No cached display units are evicted.
     */
    public void removeDisplayUnitsInPanesOfNameForCategory(String paneName, String category) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(paneName, category);
        }
    }

    /**
     * The answer is false whenever the database is off or the DAO is missing, whatever the
     * in-memory panes hold.
     */
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
        }
        
        return false;
    }
 
    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(identifier);
        }
        
        return false;
    }

    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return;
        }
        
        if (mCatalogDAO != null)
        {
            mCatalogDAO.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return;
        }
        
        if (mCatalogDAO != null)
        {
            mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
        }

        return null;
    }
    
    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return false;
        }
        
        if (mCatalogDAO != null)
        {
            return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }

        return false;
    }
    
    /**
     * The units come from the cache or the database through the same getter. Each per-unit call
     * returns immediately when the database is off.
     */
    public void addCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public void removeCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public boolean hasCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        // 첫 번째 DisplayUnit 의 결과만 확인한다.
        Iterator<DisplayUnit> iterator = getDisplayUnitsInPanesOfName(paneName).iterator();
        // A pane with no display units reports false.
        if (iterator.hasNext())
        {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }

        return false;
    }

    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, category);
        for (DisplayUnit displayUnit : displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, category);
        for (DisplayUnit displayUnit : displayUnits)
        {
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String category) {
        // 첫 번째 DisplayUnit 의 결과만 확인한다.
        Iterator<DisplayUnit> iterator = getDisplayUnitsInPanesOfNameForCategory(paneName, category).iterator();
        // A pane and category with no display units reports false.
        if (iterator.hasNext())
        {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }

        return false;
    }

    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        synchronized (mBanners) {
            ArrayList<?> banner = (ArrayList<?>)mBanners.get(bannerName);
            
            if (banner != null) {
                return banner.size();
            }
        }

        if (mUsesDatabase == false)
        {
            return 0;
        }
        
        if (mCatalogDAO == null)
        {
            return 0;
        }
        
        int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
        // Any negative count from the DAO is reported as 0.
        if (count >= 0)
        {
            return count;
        }
        
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        synchronized (mBanners) {
            ArrayList<?> banner = (ArrayList<?>)mBanners.get(bannerName);
            
            // Banner elements are built with the banner type, so they are kept apart from pane
            // units that share an id.
            if (banner != null && index < banner.size()) {
                HashMap bannerElement = (HashMap)banner.get(index);
                
                String identifier = NSDictionary.getStringForKey(bannerElement, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_BANNER, bannerName, bannerElement);
                appendAuxiliaryForDisplayUnit(displayUnit);
                
                return displayUnit;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }
        
        DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfName(index, bannerName);
        if (displayUnit != null)
        {
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(NSRange range, String bannerName) {
        synchronized (mBanners) {
            ArrayList<?> banner = (ArrayList<?>)mBanners.get(bannerName);
            
            // A banner range starting at or past the cached list's end falls through to the
            // database.
            if (banner != null && range.location < banner.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                
                // For example, location 0 and length 20 on an 8-element banner return all 8 units.
                int rangeEnd = (int)(range.location + range.length);
                rangeEnd = Math.min(rangeEnd, banner.size());
                
                for (int index = (int)range.location; index < rangeEnd; index += 1) {
                    HashMap bannerElement = (HashMap)banner.get(index);
                    
                    String identifier = NSDictionary.getStringForKey(bannerElement, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_BANNER, bannerName, bannerElement);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    displayUnits.add(displayUnit);
                }

                return displayUnits;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }

        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, bannerName);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }
}
