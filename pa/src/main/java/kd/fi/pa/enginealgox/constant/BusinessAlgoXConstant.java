/*
 * Holds shared constants of the profit engine: the dbstatus field name with its calculation flags,
 * the year and quarter period keys, and the immediate-summary key with its 1 and 0 values.
 */
package kd.fi.pa.enginealgox.constant;

/**
 * @Description 利润引擎AlgoX全局常量类
 **/
public class BusinessAlgoXConstant {

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private BusinessAlgoXConstant() {
    }

    //计算逻辑表增加dbstatus字段，用于表示数据状态，标识计算才能范围
    public static final String FIELD_DB_STATUS = "dbstatus";

    /**
     * 计算标记，
     * 0 前期数据，默认
     * 1 本期新增
     * 2 本期有发生额
     * -1 需要回退数据
     */
    public static final long PREVIOUS_FLAG = 0L;

    public static final long ADD_FLAG = 1L;

    public static final long UPDATE_FLAG = 2L;

    public static final long ROLLBACK_FLAG = -1L;

    public static final String YEAR_AGG_PERIOD = "periodyear";
    /**
     * 计算期间配置-年季度值
     */
    public static final String QUARTER_AGG_PERIOD = "periodquarter";

    /**
     * 及时汇总
     */
    public static final String IMMEDIATE_SUM = "immediate_sum";
    /***
     * 是及时汇总
     */
    public static final int IMMEDIATE_SUM_YES = 1;
    /***
     * 非及时汇总
     */
    public static final int IMMEDIATE_SUM_NO = 0;


}
