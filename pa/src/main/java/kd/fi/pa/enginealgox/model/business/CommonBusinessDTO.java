/*
 * Reads the model and log configs from the shared set once, at construction. It also records which
 * model dimension numbers the log condition's org and period keys refer to.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.HashMap;
import java.util.Map;

import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 通用处理（清理、重置、回滚）的业务DTO
 */
public class CommonBusinessDTO extends AbstractBusinessDTO {

    private AnalysisModelConfigDTO modelConfigDTO;

    private LogConfigDTO logConfigDTO;

    /** Parameter key of the log condition -> the model's dimension number. */
    private final Map<String, String> numberMap = new HashMap<>(2);

    public CommonBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        initBusiness();
    }

    @Override
    public final void initBusiness() {
        modelConfigDTO = getConfigDTOManager().getConfig(ConfigDTOEnum.MODEL);
        logConfigDTO = getConfigDTOManager().getConfig(ConfigDTOEnum.LOG);
        // The keys match those LogConfigDTO puts in its parameter map, so a condition key can be
        // turned into the model's dimension field. MODEL must be in the set before construction,
        // or this dereferences null.
        numberMap.put("org_field", modelConfigDTO.getOrgDimNumber());
        numberMap.put("period", modelConfigDTO.getPeriodDimNumber());
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public Map<String, String> getNumberMap() {
        return numberMap;
    }
}
