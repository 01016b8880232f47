/*
 * Base for business objects that read their configs from a shared config set, which subclasses
 * load in initBusiness after the base constructor stores it.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

/**
 * 业务DTO基类：由配置集合构建一次执行所需的行元数据与输出
 */
public abstract class AbstractBusinessDTO {

    private final ConfigDTOManager configDTOManager;

    protected AbstractBusinessDTO(ConfigDTOManager configDTOManager) {
        this.configDTOManager = configDTOManager;
    }

    public ConfigDTOManager getConfigDTOManager() {
        return configDTOManager;
    }

    public abstract void initBusiness();
}
