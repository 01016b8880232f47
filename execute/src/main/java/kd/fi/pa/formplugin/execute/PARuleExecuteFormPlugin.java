/*
 * Drives the rule execution page, where the user picks an analysis system, an analysis model,
 * organizations, a period or date range, and either a rule group or a single business rule, and
 * then starts a run. Model changes and the opening parameters store the period dimension's base
 * entity number and period type id in the page cache, and the pre-run checks later read them back.
 * A run starts from the execute button in beforeRuleExecute, which validates the inputs, applies
 * pending adjustment bills and may ask for confirmation. Confirmation callbacks re-enter that
 * chain with some checks turned off, and the chain ends in ruleExecute. ruleExecute may register a
 * task instance, hands the execution logs to the task engine and switches the page to the progress
 * panel, and getTaskPercent turns the engine's statistics into the bar percentage and status text.
 */
package kd.fi.pa.formplugin.execute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.TaskInstExecEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.utils.DateUtil;

/**
 * @Description 规则执行表单插件
 */
public class PARuleExecuteFormPlugin extends SupportProcessExecuteFromPlugin implements BeforeF7SelectListener,ProgresssListener {

    /**
     * common log
     */
    private static final Log logger = LogFactory.getLog(PARuleExecuteFormPlugin.class);

    /**
     * Page-cache key for the period type id of the model's period dimension; written only when
     * that dimension's base entity is bd_period, and removed when a model change finds another
     * base entity.
     */
    private static final String PERIOD_TYPEID_CACHE = "periodTypeIdCache";

    /**
     * Page-cache key for the base entity number of the model's period dimension; beforeRuleExecute
     * reads it for the adjustment bill filter (periodbasetype) and for the adjustment DTOs, and it
     * stays null if no model ever set it.
     */
    private static final String BASE_ENTITYID_CACHE = "baseEntityIdCache";

    /**
     * Progress panel, hidden by init and shown only after a run has been submitted; the close
     * button hides it again.
     */
    private static final String DETAIL_FLEX_PANEL = "detailfp";

    /**
     * Input panel, swapped with the detail panel; propertyChanged and init refresh only this panel
     * after model updates.
     */
    private static final String RIGHT_FLEX_PANEL = "rightfp";


    /**
     * Image key that changeImage pushes into the imageap control when a run starts.
     */
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // init reads the custom parameters passed by the opening form, so it must run after the
        // base class has created the new data it writes into.
        init();
    }
    
    @Override
    public void registerListener(EventObject evt) {
        // These keys must match the cases handled in click; executelog_list and viewlog open the
        // same log list.
        this.addClickListeners("apportionment_execute", "executelog_list", "close", "viewlog");
        super.registerListener(evt);
        // The F7 listener lets beforeF7Select limit the rule group list to the chosen system,
        // model and organizations.
        BasedataEdit businessPlanEdit = this.getControl("business_plan");
        businessPlanEdit.addBeforeF7SelectListener(this);
        // The rule field gets the same listener, and beforeF7Select adds extra status and enable
        // filters for it.
        BasedataEdit businessRuleEdit = this.getControl("business_rule");
        businessRuleEdit.addBeforeF7SelectListener(this);
    }

    @Override
    protected String getEntityNumber() {
        // Entity number reported to the base class for this page.
        return "pa_businessexecute";
    }


    /**
     * Handles the execute, log-list and close buttons. The system, model, period and org values
     * are read up front, but only the log-list case uses them.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject analysisSystemObj = (DynamicObject)model.getValue("analysis_system");
        DynamicObject analysisModelObj = (DynamicObject)model.getValue("analysis_model");
        DynamicObject periodObj = (DynamicObject)model.getValue("startperiod");
        DynamicObjectCollection orgCol = (DynamicObjectCollection)model.getValue("org_field");
        if(analysisModelObj != null){
            // Reloads the full analysis model record from cache by primary key before its id is
            // taken.
            analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelObj.getPkValue(), "pa_analysismodel");
        }
        Long analysisSystemId = analysisSystemObj == null ? null : analysisSystemObj.getLong("id");
        Long analysisModelId = analysisModelObj == null ? null : analysisModelObj.getLong("id");
        Long periodId = periodObj == null ? null : periodObj.getLong("id");
        switch(key) {
            case "apportionment_execute":
                // Starts the check chain with both the unaudited adjustment check and the
                // data-check-report check on; confirmation callbacks call it again with these
                // flags turned off.
                this.beforeRuleExecute(true, true);
                break;
            case "executelog_list":
            case "viewlog":
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId("pa_executionlog");
                // The execution log list opens in a new main tab, with this form set as its
                // parent.
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setParentFormId(view.getFormShowParameter().getFormId());
                // The org is passed only when exactly one is selected; with several organizations
                // the log list gets no org parameter. The org object is read from property index 1
                // of the entry row.
                if(orgCol != null && orgCol.size()==1){
                    listShowParameter.setCustomParam("org_field", ((DynamicObject)((DynamicObject)orgCol.get(0)).get(1)).get("id"));
                }
                listShowParameter.setCustomParam("analysis_system", analysisSystemId);
                listShowParameter.setCustomParam("analysis_model", analysisModelId);
                listShowParameter.setCustomParam("startperiod", periodId);
                view.showForm(listShowParameter);
                break;
            case "close":
                // Close returns to the input panel, clears the status text and resets and stops
                // the progress bar, so the next run starts from zero.
                view.setVisible(Boolean.FALSE, DETAIL_FLEX_PANEL);
                view.setVisible(Boolean.TRUE, RIGHT_FLEX_PANEL);
                model.setValue("executioninfo", "");
                ProgressBar bar = this.getControl("progressbarap");
                bar.setPercent(0);
                bar.stop();
                break;
            default: break;
        }
    }

    /**
     * Clears dependent fields when an upstream field changes, and for a model change caches the
     * period dimension settings and picks a default start period.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        // Only the first change set entry is read; the analysis_model case relies on it being the
        // new model object, or null.
        Object newValue= e.getChangeSet()[0].getNewValue();
        // All value changes below happen between beginInit and endInit, and the right panel is
        // refreshed explicitly at the end.
        model.beginInit();
        switch (key){
            case "analysis_system":
                // Plan, rule and date range all depend on the system, so they are cleared
                // together.
                model.setValue("business_plan", null);
                model.setValue("business_rule", null);
                model.setValue("range_startdate", null);
                model.setValue("range_enddate", null);
                break;
            case "analysis_model":
                model.setValue("business_plan", null);
                model.setValue("business_rule", null);
                // With the model cleared, the item class type falls back to bd_period and the
                // period cache entries are left as they were.
                if(newValue == null){
                    model.setValue("itemclasstypefield","bd_period");
                    break;
                }
                Long analysisModelId = ((DynamicObject)newValue).getLong("id");
                // A non-empty message stops the case before any caching, so the page cache still
                // holds the previous model's base entity and period type.
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    view.showTipNotification(modelNewVersionMsg);
                    break;
                }

                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                // The base entity of the model's period dimension decides whether periods come
                // from bd_period or from another entity.
                String baseEntityId = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                pageCache.put(BASE_ENTITYID_CACHE, baseEntityId);
                // Only a bd_period base entity gets a period type lookup and a default start
                // period.
                if("bd_period".equals(baseEntityId)){
                    //有期间类型的配置
                    QFilter periodTypeQFilter  = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    // Reads the period record matched by the model's period dimension filter and
                    // caches its period type id as a string.
                    DynamicObject periodTypeObj = QueryServiceHelper.queryOne(baseEntityId, "id,periodtype", periodTypeQFilter.toArray());
                    Long periodTypeId = periodTypeObj.getLong("periodtype");
                    pageCache.put(PERIOD_TYPEID_CACHE, periodTypeId.toString());

                    // 获取当前日期的月份
                    Date firstDayOfCurrentMonth = DateUtil.getMinMonthDate(new Date());
                    Date lastDayOfNextMonth = DateUtil.getNextMonthLastDay();
                    QFilter periodFilter = new QFilter("periodtype", "=", periodTypeId)
                            .and(new QFilter("begindate", ">=", firstDayOfCurrentMonth))
                            .and(new QFilter("enddate", "<=", lastDayOfNextMonth));
                    DynamicObjectCollection currentDatePeriod = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray(), "begindate");
                    if (currentDatePeriod != null && !currentDatePeriod.isEmpty()) {
                        model.setValue("startperiod", currentDatePeriod.get(0).get("id"));
                    }
                }else{
                    // A model whose period dimension is not bd_period must not leave a stale
                    // period type behind.
                    pageCache.remove(PERIOD_TYPEID_CACHE);
                }
                break;
            // Which plans and rules are visible depends on the organizations, so both are cleared
            // when they change.
            case "org_field":
                model.setValue("business_plan", null);
                model.setValue("business_rule", null);
                break;
            case "business_plan":
                // Plan and rule exclude each other: choosing one clears the other, so at most one
                // is set when the user picks them in the form.
                model.setValue("business_rule",null);
                break;
            case "business_rule":
                model.setValue("business_plan",null);
                break;
            default:break;
        }
        model.endInit();
        view.updateView(RIGHT_FLEX_PANEL);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        IDataModel model = this.getModel();
        // Restricts the plan and rule selection lists to records that every selected organization
        // can see.
        String key = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        // The _id values hold the primary keys of the system and model fields directly.
        Long analysisSystemId = (Long)model.getValue("analysis_system_id");
        Long analysisModelId = (Long)model.getValue("analysis_model_id");
        switch (key){
            case "business_plan":
            case "business_rule":
                DynamicObjectCollection orgCol = (DynamicObjectCollection)model.getValue("org_field");
                // Collects each selected org id from property index 1 of the multi-basedata rows.
                List<Long> orgIdList = new ArrayList<>(1);
                if (orgCol != null && !orgCol.isEmpty()) {
                    orgCol.forEach(obj ->{
                        orgIdList.add((Long)((DynamicObject)obj.get(1)).get("id"));
                    });
                }
                // Any failing check shows its own tip and cancels the list, so no unfiltered list
                // opens without a system, a model or an org.
                if(!verificationAnalysisSystem() || !verificationAnalysisModel() || !verificationOrg(orgIdList)) {
                    beforeF7SelectEvent.setCancel(true);
                }else{
                    QFilter baseFilter = new QFilter("analysissystem", "=", analysisSystemId).and(new QFilter("analysismodel", "=", analysisModelId));


                    final String entityNumber;
                    if("business_plan".equals(key)) {
                        entityNumber="pa_businessplan";
                        // Plans only need to be enabled; rules (next branch) must also have status
                        // C.
                        baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                    } else {
                        entityNumber="pa_businessrule";
                        baseFilter.and(new QFilter("status", "=", "C"))
                            .and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                    }
                    List<Long> entityIdRetainList = new ArrayList<>(4);
                    // The service call turns the selected organizations into the list that is
                    // intersected below; the first entry fills the list and each later one narrows
                    // it.
                    List<Long> supCtrOrgList = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entityNumber, orgIdList);
                    for(int i = 0; i < supCtrOrgList.size(); i++) {
                        // Example: if the first org sees ids {1,2,3} and the second sees {2,3,4},
                        // the retained list becomes {2,3}, so only records usable by all
                        // organizations are offered.
                        getRetainEntityIdList(entityNumber, supCtrOrgList.get(i), baseFilter, entityIdRetainList, i == 0);
                    }
                    // The list filter is replaced by an id filter over the intersected ids, and
                    // the system and model conditions are carried inside that intersection.
                    QFilter idFilter = new QFilter("id", "in", entityIdRetainList);
                    filterParameter.setFilter(idFilter);
                }
            default:break;
        }
    }

    /**
     * Adds the IDs of entityNumber visible to orgId under baseFilter into retainList. For the
     * first org the org's IDs are added; for every later org only IDs also found for it are kept.
     * A failing query shows an error and leaves the list unchanged. The DataSet is closed by
     * try-with-resources.
     */
    private void getRetainEntityIdList(final String entityNumber, final Long orgId, QFilter baseFilter, List<Long> retainList, boolean first) {
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("PARuleExecuteFormPlugin.getRetainEntityIdList", entityNumber, "id", new QFilter[]{
            baseFilter, orgFilter}, null)) {
            if (ds != null) {
                List<Long> currentEntityIdList = new ArrayList<>(4);
                while(ds.hasNext()){
                    currentEntityIdList.add(ds.next().getLong("id"));
                }
                if(first) {
                    retainList.addAll(currentEntityIdList);
                } else {
                    retainList.retainAll(currentEntityIdList);
                }
            }
        } catch (Exception e) {
            // The error text includes the exception message; the F7 itself is not cancelled here.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("F7过滤异常：%s", "PARuleExecuteFormPlugin_3", "fi-pa-formplugin"), e.getMessage()));
        }

    }

    /**
     * Routes Yes answers from the three confirmations; a No answer does nothing, so the run is
     * dropped.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String actionId = e.getCallBackId();
        MessageBoxResult messageBoxResult = e.getResult();
        if("adjust".equals(actionId) && MessageBoxResult.Yes == messageBoxResult){
            // After the user accepts unaudited adjustments, the chain runs again without that
            // check but still checks data reports, so a second confirmation can follow.
            this.beforeRuleExecute(false, true);
            return;
        }
        if("dataCheck".equals(actionId) && MessageBoxResult.Yes == messageBoxResult){
            // After the user accepts failing data-check reports, the chain runs again with both
            // checks off, so it goes on to ruleExecute.
            this.beforeRuleExecute(false, false);
        }
        if("taskInst".equals(actionId) && MessageBoxResult.Yes == messageBoxResult){
            // Answering Yes to the task registration prompt repeats ruleExecute with force set,
            // and force is passed to TaskInstMService.registerTask.
            this.ruleExecute(true);
        }

    }
    /**
     * Fills the form from the opening form's custom parameters and sets up the period dimension
     * controls for the given model.
     */
    private void init() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        //默认隐藏日志面板
        view.setVisible(Boolean.FALSE, DETAIL_FLEX_PANEL);
        // The item class type field stays hidden; it is only filled here for the period
        // dimension's base entity.
        view.setVisible(Boolean.FALSE, "itemclasstypefield");
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // These custom parameters must be Long values or absent, because they are cast directly.
        Long analysisSystemId = (Long)formShowParameter.getCustomParam("analysis_system");
        Long analysisModelId = (Long)formShowParameter.getCustomParam("analysis_model");
        Object orgId = formShowParameter.getCustomParam("org_field");
        Long businessPlanId = (Long)formShowParameter.getCustomParam("business_plan");
        Long businessRuleId = (Long)formShowParameter.getCustomParam("business_rule");
        model.beginInit();
        model.setValue("analysis_system", analysisSystemId);
        model.setValue("analysis_model", analysisModelId);
        if (orgId != null) {
            // A single org id is wrapped in an array because org_field is a multi-value basedata
            // field.
            model.setValue("org_field", new Object[]{orgId});
        }
        // A passed rule wins over a passed plan, keeping at most one of the two set.
        if (businessRuleId != null) {
            model.setValue("business_rule", businessRuleId);
        } else {
            model.setValue("business_plan", businessPlanId);
        }
        //校验分析模型维度是否存在BD-期间
        if(analysisModelId != null){
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            String baseEntityId = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
            // A null or empty base entity leaves the cache and item class field untouched, but
            // processDateDim still runs.
            if(baseEntityId != null && !baseEntityId.isEmpty()){
                pageCache.put(BASE_ENTITYID_CACHE, baseEntityId);
                if("bd_period".equals(baseEntityId)){
                    //有期间类型的配置
                    QFilter periodTypeQFilter  = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    DynamicObject periodTypeObj = QueryServiceHelper.queryOne(baseEntityId, "id,periodtype", periodTypeQFilter.toArray());
                    // Same period type caching as in propertyChanged, so that beforeRuleExecute
                    // and the base class can read it.
                    pageCache.put(PERIOD_TYPEID_CACHE, Long.toString(periodTypeObj.getLong("periodtype")));
                }
                // The item class field gets one option, the base entity itself, and its property
                // is bound to that entity's metadata and id list.
                ItemClassTypeEdit selectDimTypeFields = this.getControl("itemclasstypefield");
                List<String> baseEntityIds = new ArrayList<>(1);
                baseEntityIds.add(baseEntityId);
                List<ComboItem> propertyItems = new ArrayList<>(1);
                ComboItem comboItem = new ComboItem();
                comboItem.setId(baseEntityId);
                comboItem.setValue(baseEntityId);
                comboItem.setCaption(new LocaleString(baseEntityId));
                propertyItems.add(comboItem);
                selectDimTypeFields.setComboItems(propertyItems);
                model.setValue("itemclasstypefield", baseEntityId);

                ItemClassTypeProp prop = (ItemClassTypeProp)selectDimTypeFields.getProperty();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                prop.setItemType(mainEntityType);
                prop.setBaseEntityIds(baseEntityIds);
            }
            //日期维度设置
            FormPluginUtil.processDateDim(this, analysisModelObj);
        } else {
            // Without a model, the date range is hidden and the start period becomes mandatory.
            getView().setVisible(false, "daterange");
            BasedataEdit startPeriodEdit = (BasedataEdit)getView().getControl("startperiod");
            startPeriodEdit.setMustInput(true);
        }
        model.endInit();
        view.updateView(RIGHT_FLEX_PANEL);
    }



    /**
     * isCheckAdjust turns on the unaudited adjustment prompt, and isCheckRuleReport turns on the
     * failing data-check-report prompt. Only the first call from the execute button passes true
     * for both.
     */
    private void beforeRuleExecute(boolean isCheckAdjust, boolean isCheckRuleReport) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        DynamicObject analysisSystemObj = (DynamicObject)model.getValue("analysis_system");
        DynamicObject analysisModelObj = (DynamicObject)model.getValue("analysis_model");
        DynamicObject periodObj = (DynamicObject)model.getValue("startperiod");
        DynamicObjectCollection orgCol = (DynamicObjectCollection)model.getValue("org_field");
        if(analysisModelObj != null){
            analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelObj.getPkValue(), "pa_analysismodel");
        }
        // A DATE-type period dimension skips the period check, the period condition on adjustments
        // and the data-check-report check.
        DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
        boolean isDatetimeDimType = DimensionTypeEnum.DATE == dimType;
        String baseEntity = (String)pageCache.get(BASE_ENTITYID_CACHE);
        Long analysisSystemId = analysisSystemObj == null ? null : analysisSystemObj.getLong("id");
        Long analysisModelId = analysisModelObj == null ? null : analysisModelObj.getLong("id");
        Long periodId = periodObj == null ? null : periodObj.getLong("id");
        List<Long> orgIdList = new ArrayList<>(1);
        if (orgCol != null && !orgCol.isEmpty()) {
            orgCol.forEach(obj ->{
                orgIdList.add((Long)((DynamicObject)obj.get(1)).get("id"));
            });
        }
        // Checks run in order and stop at the first failure, which shows its own tip;
        // selectOneOfPlanOrRule also confirms each org can use the chosen plan or rule.
        if (!verificationAnalysisSystem() || !verificationAnalysisModel() || !verificationOrg(orgIdList) || !selectOneOfPlanOrRule()) {
            return;
        }
        if (!isDatetimeDimType && !verificationPeriod(periodId)) {
            return;
        }
        //这里看看是不是有需要执行的调整单
        try {
            // Adjustment bills are matched on system, model, the selected creating organizations
            // and the cached period base entity, plus the period unless the dimension is
            // DATE-type.
            QFilter baseFilter = new QFilter("analysissystem", "=", analysisSystemId).and(new QFilter("analysismodel", "=", analysisModelId)).and(new QFilter("createorg", "in", orgIdList)).and(new QFilter("periodbasetype", "=", baseEntity));
            if (!isDatetimeDimType) {
                baseFilter = baseFilter.and("period", "=", periodId);
            }
            // Bills with billstatus E and adjuststatus 1 are submitted on every pass through this
            // method, including passes re-entered from a confirmation.
            QFilter statusFilter = new QFilter("billstatus", "=", "E").and("adjuststatus", "=", "1");
            DynamicObjectCollection adjustCol = QueryServiceHelper.query("pa_dataadjust", "id,createorg", new QFilter[]{baseFilter, statusFilter});
            if (adjustCol != null && !adjustCol.isEmpty()) {
                // Groups bill ids by creating org without duplicates. Example: rows (10, org A),
                // (11, org A), (12, org B) give A to [10, 11] and B to [12], so two adjustment
                // DTOs are submitted.
                HashMap<Long, List<Long>> orgMappingAdjust = new HashMap<>(4);
                Iterator<DynamicObject> iterator = adjustCol.iterator();

                while(iterator.hasNext()) {
                    DynamicObject adjustObj = iterator.next();
                    Long adjustId = adjustObj.getLong("id");
                    Long createOrgId = adjustObj.getLong("createorg");
                    List<Long> adjustIdList = orgMappingAdjust.get(createOrgId);
                    if (adjustIdList == null) {
                        adjustIdList = new ArrayList<>(1);
                    }

                    if (!adjustIdList.contains(adjustId)) {
                        adjustIdList.add(adjustId);
                    }

                    orgMappingAdjust.put(createOrgId, adjustIdList);
                }

                Iterator<Map.Entry<Long, List<Long>>> entryIterator = orgMappingAdjust.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<Long, List<Long>> entry = entryIterator.next();
                    Long orgId = entry.getKey();
                    List<Long> adjustIdList = entry.getValue();
                    // Each org gets its own adjust-mode execution log, sent to the execute engine
                    // before the rule run.
                    ExecutionLogDTO executionLog = this.buildDtoByAdjustType(adjustIdList, analysisSystemId, analysisModelId, orgId, baseEntity, periodId);
                    ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
                    executeEngineService.work(executionLog);
                }
            }

            if (isCheckAdjust) {
                // Bills with billstatus B or C count as not yet audited; finding any asks the user
                // and stops, and a Yes answer re-enters through the adjust callback.
                QFilter dealingFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
                boolean exists = QueryServiceHelper.exists("pa_dataadjust", new QFilter[]{baseFilter, dealingFilter});
                if (exists) {
                    String message = ResManager.loadKDString("存在未审核的调整单，是否继续执行？", "PARuleExecuteFormPlugin_0", "fi-pa-formplugin");
                    view.showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("adjust", this));
                    return;
                }
            }

            if (isCheckRuleReport && !isDatetimeDimType) {
                // Looks for data-check reports on the same model, organizations and period,
                // leaving out runmode 2.
                QFilter modelFilter = new QFilter("model", "=", analysisModelId);
                QFilter orgFilter = new QFilter("checkorg", "in", orgIdList);
                QFilter periodFilter = new QFilter("checkperiod", "=", periodId);
                QFilter runModeFilter = new QFilter("runmode", "!=", "2");
                // Reports are grouped by a key of org and period, for example 100_200 for org 100
                // and period 200.
                Map<String, List<DynamicObject>> dataCheckReportsGroupByOrgPeriod = QueryServiceHelper.query("faf_datacheckreport", "billno,checkorg,checkperiod,createtime,checkresult", new QFilter[]{modelFilter, orgFilter, periodFilter, runModeFilter}).stream().collect(Collectors.groupingBy(t -> String.format("%1$s_%2$s", t.getString("checkorg"), t.getString("checkperiod"))));
                Iterator<Map.Entry<String, List<DynamicObject>>> reportIterator = dataCheckReportsGroupByOrgPeriod.entrySet().iterator();

                while(reportIterator.hasNext()) {
                    Map.Entry<String, List<DynamicObject>> entry = reportIterator.next();
                    // Sorting by createtime newest first means only the latest report of each
                    // group decides whether to prompt.
                    List<DynamicObject> orderlyReports = entry.getValue().stream().sorted(Comparator.comparing(dy -> dy.getDate("createtime"), Comparator.reverseOrder())).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(orderlyReports)) {
                        DynamicObject latestReport = orderlyReports.get(0);
                        // A latest report with checkresult 3 triggers the confirmation; the first
                        // such group found stops the loop.
                        if ("3".equals(latestReport.getString("checkresult"))) {
                            String confirmMessage = ResManager.loadKDString("所选组织在%s中存在校验不通过的数据校验报告，校验不通过的数据将会影响规则执行的结果，请确认是否要继续执行？", "PARuleExecuteFormPlugin_29", "fi-pa-formplugin");
                            // The message names the selected period, or shows an empty name when
                            // no period is set.
                            this.getView().showConfirm(String.format(confirmMessage, periodObj != null ? periodObj.getString("name") : ""), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("dataCheck", this));
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while querying or submitting adjustments stops the run and shows the
            // error text with the exception message.
            logger.error("[FI-PA] PARuleExecuteFormPlugin ruleExecute error!", e);
            view.showErrorNotification(String.format(ResManager.loadKDString("存在已审核但未更新实际数的调整单，执行调整失败，原因：%s。", "PARuleExecuteFormPlugin_1", "fi-pa-formplugin"), e.getMessage()));
            return;
        }
        // Reached only when no confirmation is pending and no error occurred.
        this.ruleExecute(false);

    }


    /**
     * Builds the execution parameters, checks the period status, optionally registers a task
     * instance, and submits the logs to the task engine. force is passed on to task registration.
     */
    private void ruleExecute(boolean force) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        ProgressBar bar = this.getControl("progressbarap");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("org_field");
        // With no organizations there is nothing to run, and the method returns without a message.
        if(CollectionUtils.isEmpty(orgCol)) {
            return;
        }

        try {
            Long analysisSystemId = (Long)model.getValue("analysis_system_id");
            Long analysisModelId = (Long)model.getValue("analysis_model_id");
            // Collecting into a Set removes duplicate org ids before they reach the parameters and
            // the org-period list.
            Set<Long> orgIds = orgCol.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Long periodId = (Long)model.getValue("startperiod_id");
            Object rangeStartDate = model.getValue("range_startdate");
            Object rangeEndDate = model.getValue("range_enddate");
            Long businessPlanId = (Long)model.getValue("business_plan_id");
            Long businessRuleId = (Long)model.getValue("business_rule_id");
            Map<String, Object> param = new HashMap<>(8);
            param.put("systemId", analysisSystemId);
            param.put("modelId", analysisModelId);
            param.put("orgIds", orgIds);
            param.put("rangeStartDate", rangeStartDate);
            // The end date is passed as the following day, for example the 10th becomes the 11th;
            // a missing or non-Date end value leaves rangeEndDate out of the map.
            if (!ObjectUtils.isEmpty(rangeEndDate) && rangeEndDate instanceof Date) {
                param.put("rangeEndDate", DateUtil.getNextDay((Date)rangeEndDate, 1));
            }

            param.put("startPeriodId", periodId);
            param.put("businessPlanId", businessPlanId);
            param.put("businessRuleId", businessRuleId);

            // The period status check runs only when validatePrePeriodStatus allows it for the
            // model, and the tip wording depends on whether more than one org is selected.
            if (FormPluginUtil.validatePrePeriodStatus(analysisModelId) && !FormPluginUtil.validatePeriodStatus(analysisModelId, orgIds, Collections.singleton(periodId))) {
                if (orgIds.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("当前所选期间中有包含处于关闭状态的期间，请到【基础设置】-【期间管理】打开相应的期间。", "PARuleExecuteFormPlugin_25", "fi-pa-formplugin"));
                } else {
                    view.showTipNotification(ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "PARuleExecuteFormPlugin_26", "fi-pa-formplugin"));
                }
                return;
            }

            // The helper turns the parameter map into one or more execution logs, and their
            // execution modes decide whether a task instance is needed.
            List<ExecutionLogDTO> executionLogDTOList = PAExecutorHelper.processRuleExecute(param);
            // The same global id is used for task registration and for the TaskInst passed to the
            // engine.
            Long requestId = DB.genGlobalLongId();
            boolean isTaskInst = this.isTaskInst(executionLogDTOList, analysisModelId);
            boolean taskInstResult = false;
            if(isTaskInst){
                Long creatorId = RequestContext.get().getCurrUserId();
                // One org-period pair is built for each selected org, all with the single start
                // period.
                List<Map<String, String>> orgPeriodList = this.getOrgPeriodList(orgIds, Collections.singleton(periodId));
                String businessKey = this.getBusinessKey();
                String businessInfo = this.getBusinessInfo();
                GenericServiceResult<String> registerTaskResult = TaskInstMService.registerTask(
                        analysisModelId,
                        requestId,
                        orgPeriodList,
                        creatorId,
                        force,
                        businessKey,
                        businessInfo,
                        TaskInstExecEnum.MANUAL.getCode());
                // A null or false success flag counts as failure; an empty error code is only
                // logged, so the user sees no message.
                if(registerTaskResult.getSuccess() == null || !registerTaskResult.getSuccess()){
                    String errorCode = registerTaskResult.getCode();
                    if(StringUtils.isEmpty(errorCode)){
                        logger.error("[FI-PA] RuleExecute TaskInst register error");
                        return;
                    }
                    // Code 201 asks the user to confirm and reruns with force through the taskInst
                    // callback, code 401 shows an OK-only message box, and any other code shows
                    // the message as an error.
                    switch (errorCode){
                        case "201":
                            view.showConfirm(registerTaskResult.getMessage(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("taskInst", this));
                            break;
                        case "401":
                            view.showConfirm(registerTaskResult.getMessage(), MessageBoxOptions.OK);
                            break;
                        default:
                            view.showErrorNotification(registerTaskResult.getMessage());
                            break;
                    }
                    //提示注册登记任务失败
                    return;
                }
                // Reached only after a successful registration, so the TaskInst is marked
                // registered only in that case.
                taskInstResult = true;
            }

            TaskInst taskInst = new TaskInst(taskInstResult, requestId);
            TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
            String taskKey = taskExecuteEngineService.work(executionLogDTOList, taskInst);
            // The task key returned by the engine is cached under syncTaskId.
            pageCache.put("syncTaskId", taskKey);

            // The page switches to the progress panel, starts the bar at zero and shows the
            // running image.
            view.setVisible(Boolean.TRUE, DETAIL_FLEX_PANEL);
            //不显示规则信息
            view.setVisible(Boolean.FALSE, RIGHT_FLEX_PANEL);
            bar.start();
            bar.setPercent(0);
            this.changeImage(gifUrl);
            logger.info("[FI-PA] PARuleExecuteFormPlugin ruleExecute success");
            view.showSuccessNotification(ResManager.loadKDString("执行开始。", "PARuleExecuteFormPlugin_4", "fi-pa-formplugin"));
        } catch (KDBizException e) {
            logger.error("[FI-PA] PARuleExecuteFormPlugin ruleExecute error", e);
            view.showTipNotification(e.getMessage());
        }catch (Exception e) {
            logger.error("[FI-PA] PARuleExecuteFormPlugin ruleExecute error", e);
            view.showErrorNotification(ResManager.loadKDString("执行提交异常。", "PARuleExecuteFormPlugin_5", "fi-pa-formplugin"));
        }
    }

    /**
     * Returns false as soon as any log is not in execute mode. Otherwise it returns true only when
     * a period dimension entry of the model is database-sourced from bd_period; a missing model or
     * no such entry gives false.
     */
    private boolean isTaskInst(Collection<ExecutionLogDTO> executionLogDTOList, Long analysisModelId){
        boolean matchResult = executionLogDTOList.stream().anyMatch(log -> {
            if (log.getExecutionMode() != ExecutionModeEnum.execute) {
                return true;
            }
            return false;
        });
        if(matchResult){
            return false;
        }
        // Loads the model with loadSingle rather than from the cache, then scans its dimension
        // entries.
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        if(analysisModelDy != null){
            DynamicObjectCollection dimensionDyCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
            for(DynamicObject dimensionEntryDy : dimensionDyCol){
                String necessityDim = dimensionEntryDy.getString("necessity_dim");
                DynamicObject dimensionDy = dimensionEntryDy.getDynamicObject("dimension");
                if(necessityDim != null && !necessityDim.isEmpty() && DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)){
                    // Only DATABASE-type period dimensions are checked, by the number of their
                    // dimension source entity.
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
                    if(DimensionTypeEnum.DATABASE == dimensionType){
                        DynamicObject dimensionSource = (DynamicObject) dimensionDy.get("dimensionsource");
                        String entityNumber = dimensionSource != null ? dimensionSource.getString("number") : null;
                        if("bd_period".equals(entityNumber)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     *  功能描述: 获取组织期间列表
     *
     * @return: java.util.List<java.util.Map<java.lang.String,java.lang.String>>
     */
    private List<Map<String, String>> getOrgPeriodList(Set<Long> orgIdSet, Set<Long> periodIdSet) {
        // Builds every org and period combination as string maps. Example: orgs {1, 2} with period
        // {7} give [{orgId=1, periodId=7}, {orgId=2, periodId=7}].
        List<Map<String, String>> list = new ArrayList<>();
        Iterator<Long> orgIterator = orgIdSet.iterator();

        while(orgIterator.hasNext()) {
            Long orgId = orgIterator.next();
            Iterator<Long> periodIterator = periodIdSet.iterator();

            while(periodIterator.hasNext()) {
                Long periodId = periodIterator.next();
                Map<String, String> map = new HashMap<>();
                map.put("orgId", orgId + "");
                map.put("periodId", periodId + "");
                list.add(map);
            }
        }

        return list;
    }

    /**
     *  功能描述: 获取业务规则
     *
     * @return: java.lang.String
     */
    private String getBusinessInfo(){
        // The plan wins when both are set, and a zero primary key counts as unset; with neither
        // set the result is null.
        IDataModel model = this.getModel();
        DynamicObject businessPlanDy = (DynamicObject)model.getValue("business_plan");
        DynamicObject businessRuleDy = (DynamicObject)model.getValue("business_rule");
        if (businessPlanDy != null && (Long)businessPlanDy.getPkValue() != 0L) {
            return String.format(ResManager.loadKDString("规则组：%s", "PARuleExecuteFormPlugin_27", "fi-pa-formplugin"), businessPlanDy.getString("name"));
        } else {
            return businessRuleDy != null && (Long)businessRuleDy.getPkValue() != 0L ? String.format(ResManager.loadKDString("业务规则：%s", "PARuleExecuteFormPlugin_28", "fi-pa-formplugin"), businessRuleDy.getString("name")) : null;
        }
    }

    /**
     *  功能描述: 获取业务键
     *
     * @return: java.lang.String
     */
    private String getBusinessKey(){
        // Builds the business key from the plan id, otherwise from the rule id, both with prefix
        // R_; for example plan 55 gives R_55, and with neither set the result is null.
        IDataModel model = this.getModel();
        Long businessPlanId = (Long)model.getValue("business_plan_id");
        Long businessRuleId = (Long)model.getValue("business_rule_id");
        if (businessPlanId != null && businessPlanId != 0L) {
            return "R_" + businessPlanId;
        } else {
            return businessRuleId != null && businessRuleId != 0L ? "R_" + businessRuleId : null;
        }
    }

    /**
     *  功能描述: 调整单 dto
     *
     * @return: ExecutionLogDTO
     */
    public ExecutionLogDTO  buildDtoByAdjustType(List<Long> adjustIdList, Long analysisSystemId,
                                 Long analysisModelId,
                                 Long orgId, String baseEntity, Long periodId){
        // One adjust-mode log per org, carrying that org's bill ids, the period base entity and
        // the period, with status NEW, type 1 and the current time.
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setBusinessIdList(adjustIdList);
        dto.setAnalysisSystem(analysisSystemId);
        dto.setAnalysisModel(analysisModelId);
        dto.setOrgField(orgId);
        dto.setExecutionMode(ExecutionModeEnum.adjust);
        dto.setItemClassTypeField(baseEntity);
        dto.setStartPeriod(periodId);
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType("1");
        return dto;
    }

    /**
     * Fails with a tip when the system is empty or its enable value is not the enable code.
     */
    @Override
    protected boolean verificationAnalysisSystem() {
        IFormView view = this.getView();
        DynamicObject analysisSystemObj = (DynamicObject)this.getModel().getValue("analysis_system");
        if (analysisSystemObj == null) {
            view.showTipNotification(ResManager.loadKDString("请填写分析体系。", "PARuleExecuteFormPlugin_6", "fi-pa-formplugin"));
            return false;
        } else if (!EnableStatusEnum.enable.getCodeString().equals(analysisSystemObj.getString("enable"))) {
            view.showTipNotification(ResManager.loadKDString("分析体系被更改已不是可用状态，请重新选择。", "PARuleExecuteFormPlugin_7", "fi-pa-formplugin"));
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean verificationAnalysisModel() {
        IFormView view = this.getView();
        DynamicObject analysisModelObj = (DynamicObject)this.getModel().getValue("analysis_model");
        if (analysisModelObj == null) {
            view.showTipNotification(ResManager.loadKDString("请填写分析模型。", "PARuleExecuteFormPlugin_8", "fi-pa-formplugin"));
            return false;
        } else if (!EnableStatusEnum.enable.getCodeString().equals(analysisModelObj.getString("enable"))) {
            view.showTipNotification(ResManager.loadKDString("分析模型被更改已不是可用状态，请重新选择。", "PARuleExecuteFormPlugin_9", "fi-pa-formplugin"));
            return false;
        } else {
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelObj.getLong("id"));
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean verificationPeriod(Long period) {
        // Both null and 0 count as no period selected.
        if (period != null && period != 0L) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请填写期间。", "PARuleExecuteFormPlugin_10", "fi-pa-formplugin"));
            return false;
        }
    }

    private boolean verificationOrg(List<Long> orgIdList) {
        // An empty org list fails with a tip, and a null list fails the same way.
        if (orgIdList != null && !orgIdList.isEmpty()) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请填写组织。", "PARuleExecuteFormPlugin_11", "fi-pa-formplugin"));
            return false;
        }
    }

    /**
     * Checks whichever of rule or plan is set, the rule first, so if both are set the plan is not
     * checked. Each selected org must be able to use the choice, and the first org that cannot use
     * it stops the check with a message.
     */
    private boolean selectOneOfPlanOrRule() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long analysisSystemId = (Long)model.getValue("analysis_system_id");
        Long analysisModelId = (Long)model.getValue("analysis_model_id");
        DynamicObjectCollection orgCol = (DynamicObjectCollection)model.getValue("org_field");
        DynamicObject businessPlan = (DynamicObject)model.getValue("business_plan");
        DynamicObject businessRule = (DynamicObject)model.getValue("business_rule");

        QFilter baseFilter = new QFilter("analysissystem", "=", analysisSystemId).and(new QFilter("analysismodel", "=", analysisModelId));

        if (businessRule != null) {
            // A rule must still have status C and be enabled, because it may have changed since it
            // was picked.
            if (!"C".equals(businessRule.getString("status"))) {
                view.showTipNotification(ResManager.loadKDString("业务规则被更改已不是审核状态，请重新选择。", "PARuleExecuteFormPlugin_12", "fi-pa-formplugin"));
                return false;
            }
            if (!EnableStatusEnum.enable.getCodeString().equals(businessRule.getString("enable"))) {
                view.showTipNotification(ResManager.loadKDString("业务规则被更改已不是可用状态，请重新选择。", "PARuleExecuteFormPlugin_13", "fi-pa-formplugin"));
                return false;
            }

            baseFilter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));

            final Long businessRuleId = businessRule.getLong("id");
            // The rule name is taken in the current language for the error messages.
            final String businessRuleName = ((OrmLocaleValue) businessRule.get("name")).get(Lang.get().toString());
            // Each org row's property index 1 holds the org object passed to verifyBusinessRule.
            for (DynamicObject dynObj : orgCol) {
                if (!verifyBusinessRule(
                        (DynamicObject)dynObj.get(1),
                        baseFilter,
                        businessRuleId,
                        businessRuleName,
                        view)) {
                    return false;
                }
            }
            return true;
        } else if(businessPlan != null) {
            if (!EnableStatusEnum.enable.getCodeString().equals(businessPlan.getString("enable"))) {
                view.showTipNotification(ResManager.loadKDString("规则组被更改已不是可用状态，请重新选择。", "PARuleExecuteFormPlugin_14", "fi-pa-formplugin"));
                return false;
            }

            baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));

            final Long businessPlanId = businessPlan.getLong("id");
            final String businessPlanName = ((OrmLocaleValue) businessPlan.get("name")).get(Lang.get().toString());
            // The plan is reloaded from cache to read its rule entries, which verifyBusinessPlan
            // checks for each org.
            DynamicObject businessPlanObj = BusinessDataServiceHelper.loadSingleFromCache(businessPlanId, "pa_businessplan");
            DynamicObjectCollection businessPlanRuleEntry = businessPlanObj.getDynamicObjectCollection("pa_businessplan_rule");
            for (DynamicObject dynObj : orgCol) {
                if (!verifyBusinessPlan(
                        (DynamicObject)dynObj.get(1),
                        baseFilter,
                        businessPlanId,
                        businessPlanName,
                        businessPlanRuleEntry,
                        view)) {
                    return false;
                }
            }
            return true;
        } else {
            view.showTipNotification(ResManager.loadKDString("规则组和业务规则至少需要填写一个。", "PARuleExecuteFormPlugin_15", "fi-pa-formplugin"));
            return false;
        }
    }

    /**
     * Fails with a message naming the org and the rule when the rule with this id is not visible
     * to the org under the given filter.
     */
    private boolean verifyBusinessRule(DynamicObject orgObj,
                                       QFilter baseFilter,
                                       Long businessRuleId,
                                       String businessRuleName,
                                       IFormView view){
        final Long orgId = orgObj.getLong("id");
        final String orgName = ((OrmLocaleValue) orgObj.get("name")).get(Lang.get().toString());

        QFilter[] businessRuleFilters = new QFilter[] {baseFilter,BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId), new QFilter("id", "=", businessRuleId)};
        if(!QueryServiceHelper.exists("pa_businessrule", businessRuleFilters)){
            view.showMessage(String.format(ResManager.loadKDString("以下业务规则在{组织：%1$s}下不可用，请重新选择：{%2$s}", "PARuleExecuteFormPlugin_16", "fi-pa-formplugin"), orgName, businessRuleName));
            return false;
        }
        return true;
    }

    /**
     * First the plan itself must be visible to the org; then every rule in the plan's entries must
     * appear among the status-C rules visible to that org.
     */
    private boolean verifyBusinessPlan(DynamicObject orgObj,
                                       QFilter baseFilter,
                                       Long businessPlanId,
                                       String businessPlanName,
                                       DynamicObjectCollection businessPlanRuleEntry,
                                       IFormView view){
        final Long orgId = orgObj.getLong("id");
        final String orgName = ((OrmLocaleValue) orgObj.get("name")).get(Lang.get().toString());
        QFilter[] businessPlanFilters = new QFilter[] {baseFilter, BaseDataServiceHelper.getBaseDataFilter("pa_businessplan", orgId), new QFilter("id", "=", businessPlanId)};
        if(!QueryServiceHelper.exists("pa_businessplan", businessPlanFilters)){
            view.showMessage(String.format(ResManager.loadKDString("以下规则组在{组织：%1$s}下不可用，请重新选择：{%2$s}", "PARuleExecuteFormPlugin_17", "fi-pa-formplugin"), orgName, businessPlanName));
            return false;
        }

        QFilter[] ruleOrgFilter = new QFilter[] {baseFilter, new QFilter("status", "=", "C"),BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId)};
        // A limit of -1 asks for all matching rule ids with no row limit.
        List<Object> ruleIdList = QueryServiceHelper.queryPrimaryKeys("pa_businessrule", ruleOrgFilter, null, -1);


        StringBuilder notMatchingBusinessRuleName = new StringBuilder();
        for(DynamicObject entryObj : businessPlanRuleEntry) {
            DynamicObject entryBusinessRule = entryObj.getDynamicObject("rulenumber");
            // When the org sees no rules at all, every entry counts as a mismatch.
            if(!ruleIdList.isEmpty() && ruleIdList.contains(entryBusinessRule.getLong("id"))) {
                continue;
            }
            String businessRuleName = ((OrmLocaleValue) entryBusinessRule.get("name")).get(Lang.get().toString());
            // Names are joined with a leading comma, which substring(1) removes. Example: ",Rule
            // A,Rule B" becomes "Rule A,Rule B".
            notMatchingBusinessRuleName.append(',').append(businessRuleName);
        }
        if(notMatchingBusinessRuleName.length() > 0) {
            view.showMessage(String.format(ResManager.loadKDString("以下业务规则在{组织：%1$s}下不可用，请重新选择：{%2$s}", "PARuleExecuteFormPlugin_16", "fi-pa-formplugin"), orgName, notMatchingBusinessRuleName.substring(1)));
            return false;
        }
        return true;
    }


    /**
     * Turns engine statistics into a bar percentage and status text. -1 marks an error or
     * interrupt, and 100 marks the end of the task.
     */
    @Override
    protected double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
        double percent = 0D;
        IDataModel model = this.getModel();
        if (statisticStatus != null) {
            int[] taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints();
            long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();
            String statusMessage = statisticStatus.getStatusMessage();
            // Percent is organizations done over total organizations; for example 3 of 4 gives
            // 75.0.
            percent = (double)taskStatisticsPoints[0] / (double)taskStatisticsPoints[1] * 100.0;
            boolean taskEnd = statisticStatus.isTaskEnd();
            boolean withError = statisticStatus.isWithError();
            boolean interrupt = statisticStatus.isInterrupt();
            // The tips text is cleared on every call and is set again only at task end when some
            // rules succeeded with tips.
            model.setValue("tipsinfo", null);
            if (withError) {
                model.setValue("executioninfo", statusMessage == null ? ResManager.loadKDString("执行异常。", "PARuleExecuteFormPlugin_18", "fi-pa-formplugin") : statusMessage);
                percent = -1.0D;
            } else if (interrupt) {
                model.setValue("executioninfo", ResManager.loadKDString("执行中断。", "PARuleExecuteFormPlugin_19", "fi-pa-formplugin"));
                percent = -1.0D;
            } else {
                // Before the task ends, zero processed records means the task is still
                // initializing.
                if (!taskEnd && taskProcRecStatistics[0] == 0L) {
                    model.setValue("executioninfo", ResManager.loadKDString("正在初始化。", "PARuleExecuteFormPlugin_20", "fi-pa-formplugin"));
                } else if (!taskEnd && 0.0D < percent && percent < 100.0D) {
                    model.setValue("executioninfo", String.format(ResManager.loadKDString("执行完成：%1$d个组织, 总共：%2$d个组织。", "PARuleExecuteFormPlugin_21", "fi-pa-formplugin"), taskStatisticsPoints[0], taskStatisticsPoints[1]));
                } else if (taskEnd) {
                    // The success count adds processed counts 1 and 2, and count 3 is reported as
                    // failed; for example 5, 1 and 2 show 6 successes and 2 failures.
                    model.setValue("executioninfo", String.format(ResManager.loadKDString("执行完成：总共%1$d个组织, 执行成功：%2$d个, 失败：%3$d个。", "PARuleExecuteFormPlugin_22", "fi-pa-formplugin"), taskStatisticsPoints[1], taskProcRecStatistics[1] + taskProcRecStatistics[2], taskProcRecStatistics[3]));
                    if (taskProcRecStatistics[2] > 0L) {
                        model.setValue("tipsinfo", String.format(ResManager.loadKDString("执行成功但有提示的规则：%d个，请查看日志信息。", "PARuleExecuteFormPlugin_23", "fi-pa-formplugin"), taskProcRecStatistics[2]));
                    }

                    percent = 100.0D;
                }
            }
        }

        return percent;
    }


    /**
     * Sends the image key to the imageap control as a metadata update.
     */
    private void changeImage(String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        IFormView view = this.getView();
        view.updateControlMetadata("imageap", data);
    }

}
