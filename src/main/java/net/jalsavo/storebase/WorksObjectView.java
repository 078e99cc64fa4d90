package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.work.WorkItem;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * 작업 목록을 표시하는 뷰입니다.
 */
public class WorksObjectView extends ShowcaseObjectView
{
    protected WorkManager mWorkManager;
    protected MainStore mMainStore;
    protected PackageStorage mPackageStorage;
    protected ArrayList<WorkItem> mWorks;
    protected HashMap<String, PapyrusPackage> mPackages;

    private String mAppIdentifier;
    private String mFilter;

    protected boolean mLockReloading;

    /**
     * 뷰 객체를 초기화합니다.
     *
     * @param context 컨텍스트
     */
    public WorksObjectView(Context context, Rect rect)
    {
        super(context, rect);
    }

    /**
     * 뷰에 오브젝트를 설정합니다.
     *
     * @param object 오브젝트
     * @param helper 구조 검색 객체
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);
        // A missing "app" property leaves mAppIdentifier null, which lists works of every app; the
        // filter defaults to "all".
        mAppIdentifier = valueForProperty("app", null);
        mFilter = valueForProperty("filter", "all");
    }

    /**
     * 소유 객체를 지정합니다.
     */
    public void setOwner(UIView owner)
    {
        super.setOwner(owner);

        // A null owner keeps the previous manager, store and storage references rather than
        // clearing them.
        mWorkManager = (owner != null) ? getWorkManager() : mWorkManager;
        mMainStore = (owner != null) ? getMainStore() : mMainStore;
        mPackageStorage = (owner != null) ? getPackageStorage() : mPackageStorage;
    }

    /**
     * 작업 뷰를 업데이트합니다.
     */
    public void reloadWorksView()
    {
        super.reloadWorksView();

        // While this view asks the other works views to reload, the lock is set, so the callback
        // reaching this view skips its own reload.
        if (!mLockReloading) {
            scheduleToReload();
        }
    }

    /**
     * 보여지는 작업 목록을 생성합니다.
     */
    @Override
    protected void buildDisplayUnits()
    {
        // Both collections are rebuilt and assigned only at the end, replacing mWorks and
        // mPackages as a whole.
        super.buildDisplayUnits();

        ArrayList<WorkItem> works = new ArrayList<WorkItem>();
        HashMap<String, PapyrusPackage> packages = new HashMap<String, PapyrusPackage>();

        for (int i = 0; i < getNumberOfWorks(); i++) {
            WorkItem work = getWorkAtIndex(i);
            String appIdentifier = work.getAppIdentifier();

            // Metadata is attached to each work that passes the filter, so sorting by title and
            // the row data can use it.
            if (isWorkFiltered(work, mFilter)) {
                work.setMetaData(getMetaDataForWork(work));
                works.add(work);

                // Packages are looked up once per app identifier. Identifiers with no package are
                // not stored, so they are looked up again for each of their works.
                if (packages.containsKey(appIdentifier) == false) {
                    PapyrusPackage package_ = mPackageStorage.getPackageForIdentifier(appIdentifier);
                    if (package_ != null) {
                        packages.put(appIdentifier, package_);
                    }
                }
            }
        }

        mWorks = works;
        mPackages = packages;
    }

    /**
     * 보여지는 작업 목록을 정렬합니다.
     */
    @Override
    protected void sortDisplayUnits()
    {
        Comparator<WorkItem> comparator = getComparatorForSortRule(getSortRule());

        // A null comparator leaves the works in the order the work manager returned them.
        if (comparator != null) {
            Collections.sort(mWorks, comparator);
        }
    }

    /**
     * 보여지는 작업 개수를 반환합니다.
     * @return 작업 개수
     */
    @Override
    protected int getNumberOfDisplayUnits()
    {
        return mWorks.size();
    }

    /**
     * 지정한 위치의 작업을 반환합니다.
     * @param index
     * @return 작업
     */
    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        WorkItem work = mWorks.get(index);
        PapyrusPackage package_ = mPackages.get(work.getAppIdentifier());

        return getDisplayUnitForWork(work, package_);
    }

    /**
     * 지정한 위치의 작업 목록을 반환합니다.
     * @param range 범위
     * @return 작업 목록
     */
    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range)
    {
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                WorkItem work = mWorks.get(index);
                PapyrusPackage package_ = mPackages.get(work.getAppIdentifier());
                displayUnits.add(getDisplayUnitForWork(work, package_));
            }
        });

        return displayUnits;
    }

    /**
     * 작업의 환경 변수를 반환합니다.
     * 작업이 일시 중지된 경우 $PAUSED=yes 키를 추가합니다.
     * @param displayUnit 작업
     * @return 환경 변수
     */
    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
    {
        HashMap<String, String> environ = super.getEnvironmentForDisplayUnit(displayUnit);

        // Data carries paused as "yes" or "no"; PAUSED is added only for paused works.
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "paused")) {
            environ.put("PAUSED", "yes");
        }

        return environ;
    }

    /**
     * 액션을 실행합니다.
     * @param actionName 액션 이름
     * @param params 액션 파라미터
     */
    public void performAction(String actionName, PapyrusActionParams params)
    {
        if (actionName.equals("open")) {
            String app = params.valueForProperty("app");

            // The opened subview is the work's control subview, or "__CURRENT__" when none is
            // given.
            params.setValueForProperty("subview", params.valueForProperty("control-subview", "__CURRENT__"));

            // Only works of an app other than "__MAIN__" are routed to their app.
            if (!app.equals("__MAIN__")) {
                params.setValueForProperty("routes-to-app", "yes");
            }

            didFireAction("subview", params);
        }
        else if (actionName.equals("start")) {
            String app = params.valueForProperty("app");
            String subView = params.valueForProperty("subview");

            if (app != null && subView != null) {
                // With "toggle", a running work is paused instead. Otherwise the work is started,
                // even if it is already running.
                if (params.boolValueForProperty("toggle", false) && !isWorkPausedForAppIdentifier(app, subView)) {
                    pauseWorkForAppIdentifier(app, subView);
                    updateWorkForAppIdentifier(app, subView);
                    reloadOtherWorksView();
                }
                else {
                    startWorkForAppIdentifier(app, subView);
                    updateWorkForAppIdentifier(app, subView);
                    reloadOtherWorksView();
                }
            }
        }
        else if (actionName.equals("pause")) {
            String app = params.valueForProperty("app");
            String subView = params.valueForProperty("subview");

            if (app != null && subView != null) {
                pauseWorkForAppIdentifier(app, subView);
                updateWorkForAppIdentifier(app, subView);
                reloadOtherWorksView();
            }
        }
        else if (actionName.equals("remove")) {
            IndexSet indexes = getIndexesForActionWithParams(params);

            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_work_003,
                        "선택된 작업이 없습니다."));
                return;
            }

            // Prompting is the default. The removal then happens in didClickButtonAtIndex, which
            // performs or cancels the action and script scheduled here.
            if (params.boolValueForProperty("prompts", true)) {
                promptToRemoveWorksAtIndexes(indexes);

                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
            else {
                // Works are resolved from the cell indexes before the cells are removed, while the
                // indexes still point at the selected rows.
                removeWorks(getWorksAtIndexesForCell(indexes));
                removeCellsAtIndexes(indexes);
                reloadOtherWorksView();

                updateEmptyView();

                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);

                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
        }
        else {
            super.performAction(actionName, params);
        }
    }

    /**
     * 작업이 필터링되었는지 여부를 반환합니다.
     * @param work 작업
     * @param filter 필터
     * @return 필터링되엇는지 여부
     */
    protected boolean isWorkFiltered(WorkItem work, String filter)
    {
        // Only "all" passes, so any other filter value produces an empty list.
        if (filter.equals("all")) {
            return true;
        }

        return false;
    }

    /**
     * 작업 개수를 반환합니다.
     * @return 작업 개수
     */
    protected int getNumberOfWorks()
    {
        // Count and lookup must use the same source, either one app's works or all works.
        if (mAppIdentifier != null) {
            return mWorkManager.getNumberOfWorksForAppIdentifier(mAppIdentifier);
        }

        return mWorkManager.getNumberOfAllWorks();
    }

    /**
     * 지정한 위치의 작업을 가져옵니다.
     * @param index 위치
     * @return 작업
     */
    protected WorkItem getWorkAtIndex(int index)
    {
        if (mAppIdentifier != null) {
            return mWorkManager.getWorkAtIndexForAppIdentifier(index, mAppIdentifier);
        }

        return mWorkManager.getWorkAtIndexForAllWorks(index);
    }

    /**
     * 지정한 작업에 대한 보기 데이터를 가져옵니다.
     * 다음과 같은 추가 메타 데이터가 보기 데이터에 포함됩니다.
     * <dl>
     *   <dt>app.id</dt>
     *   <dd>작업 종류의 식별자입니다.</dd>
     *   <dt>app.version</dt>
     *   <dd>작업 종류의 버전 번호입니다.</dd>
     *   <dt>app.title</dt>
     *   <dd>작업 종류의 이름입니다.</dd>
     *   <dt>title</dt>
     *   <dd>작업의 이름입니다.</dd>
     *   <dt>paused</dt>
     *   <dd>작업이 일시 중지되었는지 여부를 나타냅니다. (yes 또는 no)</dd>
     *   <dt>작업에 설정된 메타 데이터</dt>
     *   <dd>작업에 지정된 모든 메타 데이터를 복사할 수 있습니다.</dd>
     * </dl>
     * @param work 작업
     * @param package_ 패키지 정보
     * @return 보기 데이터
     */
    protected DisplayUnit getDisplayUnitForWork(WorkItem work, PapyrusPackage package_)
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The cache key joins app and subview, e.g. app "a.b" with subview "w1" gives
        // "WORKS:a.b:w1".
        String viewIdentifier = String.format("WORKS:%s:%s", work.getAppIdentifier(), work.getSubView());

        DisplayUnit cachedUnit = getCachedDisplayUnitForIdentifier(viewIdentifier);
        // A cached unit is returned unchanged. State changes show only after
        // uncacheDisplayUnitForWork drops it.
        if (cachedUnit != null) {
            return cachedUnit;
        }

        data.put("id", viewIdentifier);
        data.put("app", work.getAppIdentifier());
        data.put("subview", work.getSubView());
        data.put("paused", work.isPaused() ? "yes" : "no");

        if (work.getControlSubView() != null) {
            data.put("control-subview", work.getControlSubView());
        }

        if (work.getMetaData() != null) {
            // Work metadata is added after the base keys and can overwrite id, app, subview or
            // paused.
            data.putAll(work.getMetaData());
        }

        // Package fields are written last, so they take precedence over metadata keys of the same
        // name.
        if (package_ != null) {
            data.put("app.id", package_.getIdentifier());
            data.put("app.version", package_.getVersion());
            data.put("app.title", package_.getTitle());
        }

        DisplayUnit displayUnit = new DisplayUnit(viewIdentifier, "showcase", "works", data);

        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    /**
     * 작업에 대한 메타 데이터를 가져옵니다.
     * 작업 종류의 메인 앱 카탈로그에서 서브 뷰의 제목과 설명을 가져옵니다.
     * 다음의 메타 데이터를 반드시 추가합니다.
     * <dl>
     *   <dt>title</dt>
     *   <dd>작업 이름입니다.</dd>
     * </dl>
     * @param work 작업
     * @return 메타 데이터
     */
    protected HashMap<String, Object> getMetaDataForWork(WorkItem work)
    {
        HashMap<String, Object> metaData = new HashMap<String, Object>();

        // Titles come from the catalog "<app>.MainApp", e.g. "a.b.MainApp", looked up by the
        // work's subview.
        String mainAppIdentifier = String.format("%s.MainApp", work.getAppIdentifier());
        StoreCatalog mainAppCatalog = mMainStore.getCatalogForIdentifier(mainAppIdentifier);
        DisplayUnit displayUnit = mainAppCatalog.getDisplayUnitForSubView(work.getSubView());
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String title = (displayUnit != null) ? NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "title", language) : null;
        String description = (displayUnit != null) ? NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "description", language) : null;

        // Title is always present, falling back to a localized default name. Description is added
        // only when the catalog has one.
        metaData.put("title", (title != null) ? title : BKResources.getLocalizedString(R.string.label_default_work_title, "이름 없는 백그라운드 작업"));

        if (description != null) {
            metaData.put("description", description);
        }

        return metaData;
    }

    protected void uncacheDisplayUnitForWork(WorkItem work)
    {
        String viewIdentifier = String.format("WORKS:%s:%s", work.getAppIdentifier(), work.getSubView());
        DisplayUnit cachedUnit = getCachedDisplayUnitForIdentifier(viewIdentifier);
        if (cachedUnit != null) {
            uncacheDisplayUnit(cachedUnit);
        }
    }

    /**
     * 지정한 정렬 규칙에 대응하는 비교기를 반환합니다.
     * @param rule 정렬 규칙
     * @return 비교기
     */
    protected Comparator<WorkItem> getComparatorForSortRule(CatalogSortRule rule)
    {
        // A null sort key counts as empty. Only "title" yields a comparator.
        final String key = (rule.sortKey != null) ? rule.sortKey : "";

        if (key.equals("title")) {
            return new Comparator<WorkItem>() {
                public int compare(WorkItem lhs, WorkItem rhs) {
                    return NSString.compare(lhs.getTitle(), rhs.getTitle());
                }
            };
        }

        return null;
    }

    /**
     * 작업을 시작합니다.
     * @param appIdentifier 작업 종류의 식별자
     * @param subView 서브 뷰 식별자
     */
    protected void startWorkForAppIdentifier(String appIdentifier, String subView)
    {
        BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
        WorkItem work = getWorkForAppIdentifier(appIdentifier, subView);

        // Works of this app are keyed in the work manager by subview alone; works of other apps
        // are keyed by app and subview.
        if (!appIdentifier.equals(getAppID())) {
            mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, false);
        }
        else {
            mWorkManager.setPausedForSubView(subView, false);
        }

        // The cached WorkItem is updated too, so it matches the manager before its row is
        // refreshed.
        work.setPaused(false);

        // The service receives the work's stored work info when starting.
        delegate.startWorkServiceForAppIdentifier(appIdentifier, subView, work.getWorkInfo());

        showMessage(BKResources.getLocalizedString(R.string.msg_work_006,
                "작업이 시작되었습니다."));
    }

    /**
     * 작업을 일시 중지합니다.
     * @param appIdentifier 작업 종류의 식별자
     * @param subView 서브 뷰 식별자
     */
    protected void pauseWorkForAppIdentifier(String appIdentifier, String subView)
    {
        BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
        WorkItem work = getWorkForAppIdentifier(appIdentifier, subView);

        if (!appIdentifier.equals(getAppID())) {
            mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, true);
        }
        else {
            mWorkManager.setPausedForSubView(subView, true);
        }

        work.setPaused(true);

        delegate.stopWorkServiceForAppIdentifier(appIdentifier, subView);

        showMessage(BKResources.getLocalizedString(R.string.msg_work_007,
                "작업이 중지되었습니다."));
    }

    /**
     * 작업이 일시 중지되었는지 여부를 조사합니다.
     * @param appIdentifier 작업 종류의 식별자
     * @param subView 서브 뷰 식별자
     * @return 일시 중지되었는지 여부
     */
    protected boolean isWorkPausedForAppIdentifier(String appIdentifier, String subView)
    {
        // Uses the same keying as start and pause: subview alone for this app's works.
        if (!appIdentifier.equals(getAppID())) {
            return mWorkManager.isPausedForAppIdentifier(appIdentifier, subView);
        }
        else {
            return mWorkManager.isPausedForSubView(subView);
        }
    }

    /**
     * 작업을 제거합니다.
     * @param works 작업 목록
     */
    protected void removeWorks(ArrayList<WorkItem> works)
    {
        BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();

        for (WorkItem work : works) {
            if (!work.getAppIdentifier().equals(getAppID())) {
                mWorkManager.removeWorkForAppIdentifier(work.getAppIdentifier(), work.getSubView());
            }
            else {
                mWorkManager.removeWorkForSubView(work.getSubView());
            }

            delegate.stopWorkServiceForAppIdentifier(work.getAppIdentifier(), work.getSubView());
        }

        // Exactly one removal uses the singular message. Any other count, zero included, uses the
        // count format.
        String message = String.format(BKResources.getLocalizedString(R.string.msg_work_005,
                "%d개의 작업이 삭제되었습니다."), works.size());

        showMessage(works.size() == 1 ? BKResources.getLocalizedString(R.string.msg_work_004, "작업이 삭제되었습니다.") : message);
    }

    /**
     * Refreshes one row after its paused state changed. The metadata is rebuilt and the cached
     * unit dropped, so the row is regenerated with the new state.
     */
    protected void updateWorkForAppIdentifier(String appIdentifier, String subView)
    {
        int indexOfWork = getIndexOfWorkForAppIdentifier(appIdentifier, subView);
        // The position found in mWorks is used to read the work from mWorks itself, which is in
        // display order.
        WorkItem modifiedWork = mWorks.get(indexOfWork);

        modifiedWork.setMetaData(getMetaDataForWork(modifiedWork));

        NSArray.replaceObjectAtIndex(mWorks, indexOfWork, modifiedWork);
        uncacheDisplayUnitForWork(modifiedWork);
        reloadCellAtIndex(indexOfWork);
    }

    /**
     * 다른 작업 뷰들을 다시 읽도록 요청합니다.
     * 요청하는 동안 이 뷰 자신은 다시 읽지 않도록 막습니다.
     */
    protected void reloadOtherWorksView()
    {
        StoreBaseView owner = (StoreBaseView) getOwner();

        // The flag is cleared right after the delegate call returns.
        mLockReloading = true;
        owner.getDelegate().storeViewDidRequestToReloadWorksView(owner);
        mLockReloading = false;
    }

    /**
     * 지정한 위치의 셀에 해당하는 작업 목록을 반환합니다.
     * @param indexes 셀 위치
     * @return 작업 목록
     */
    protected ArrayList<WorkItem> getWorksAtIndexesForCell(ArrayList<Integer> indexes)
    {
        ArrayList<WorkItem> works = new ArrayList<WorkItem>();

        for (int index : indexes) {
            WorkItem work = getWorkAtIndexForCell(index);
            if (work != null) {
                works.add(work);
            }
        }

        return works;
    }

    /**
     * 지정한 위치의 셀에 해당하는 작업 객체를 반환합니다.
     * @param index 셀 위치
     * @return 작업 객체
     */
    protected WorkItem getWorkAtIndexForCell(int index)
    {
        // Cell indexes are relative to the first cell, e.g. first cell 3 and index 2 read
        // mWorks[5], which needs at least 6 works. Otherwise the result is null.
        if (mWorks.size() > getFirstCell() + index) {
            return mWorks.get(index + getFirstCell());
        }

        return null;
    }

    /**
     * 작업 종류의 문자열 식별자와 서브 뷰 식별자에 해당하는 작업 객체를 반환합니다.
     * @param appIdentifier 작업 종류의 식별자
     * @param subView 서브 뷰 식별자
     * @return 작업 객체
     */
    protected WorkItem getWorkForAppIdentifier(String appIdentifier, String subView)
    {
        for (int i = 0; i < mWorks.size(); i++) {
            WorkItem work = mWorks.get(i);
            if (work.getAppIdentifier().equals(appIdentifier) && work.getSubView().equals(subView)) {
                return work;
            }
        }

        return null;
    }

    /**
     * 작업 종류의 문자열 식별자와 서브 뷰 식별자에 해당하는 작업의 위치를 반환합니다.
     * @param appIdentifier 작업 종류의 식별자
     * @param subView 서브 뷰 식별자
     * @return 작업의 위치
     */
    protected int getIndexOfWorkForAppIdentifier(String appIdentifier, String subView)
    {
        // Returns the first match, or 0x7ffffffe when no work matches.
        for (int i = 0; i < mWorks.size(); i++) {
            WorkItem work = mWorks.get(i);
            if (work.getAppIdentifier().equals(appIdentifier) && work.getSubView().equals(subView)) {
                return i;
            }
        }

        return BaseKit.NotFound;
    }

    /**
     * 선택한 셀에 해당하는 작업을 삭제하시겠냐는 창을 표시합니다.
     * 선택한 셀이 하나일 경우 셀의 제목으로 메시지를 구성합니다.
     * @param indexes 셀 위치
     */
    protected void promptToRemoveWorksAtIndexes(IndexSet indexes)
    {
        String title = BKResources.getLocalizedString(R.string.alert_delete_work,
                "작업 삭제 확인");
        String message = String.format(BKResources.getLocalizedString(R.string.msg_work_002,
                "%d개의 작업을 삭제하시겠습니까?"), indexes.size());

        // A single selection with a title names that work; otherwise the count message is kept.
        if (indexes.size() == 1) {
            WorkItem work = getWorkAtIndexForCell(indexes.get(0));

            if (work.getTitle() != null) {
                message = String.format(BKResources.getLocalizedString(R.string.msg_work_001,
                        "‘%s’ 작업을 삭제하시겠습니까?"),
                        work.getTitle());
            }
        }

        String[] buttons = new String[] {
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예")
        };

        // Tag 2001 ties this prompt to didClickButtonAtIndex, where button index 1 is "yes".
        promptMessageWithNumber(2001, title, message, buttons[0], buttons[1], null);

        // Kept for the button callback, which clears it after either answer.
        mIndexesToPrompt = indexes;
    }

    public void didClickButtonAtIndex(int buttonIndex, int alertTag)
    {
        // Only the removal prompt is handled here; other alert tags are ignored.
        if (alertTag == 2001) {
            if (buttonIndex == 1) {
                removeWorks(getWorksAtIndexesForCell(mIndexesToPrompt));
                removeCellsAtIndexes(mIndexesToPrompt);
                reloadOtherWorksView();

                updateEmptyView();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
            else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }

            mIndexesToPrompt = null;
        }
    }
}
